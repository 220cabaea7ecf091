/*
 * Holds one constant string, fixed at construction, as a Drawing, readable through getConstant.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.visual.Drawing;

/**
 * A drawing identified by a constant.
 */
public class ConstantDrawing
    implements Drawing
{
    private final String constant;

    public ConstantDrawing(String constant)
    {
        this.constant = constant;
    }

    public String getConstant()
    {
        return constant;
    }
}
