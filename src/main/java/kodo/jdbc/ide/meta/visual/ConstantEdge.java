/*
 * Adds to a DoubleEdge a constant string that classifies the edge, plus visibility and selection
 * flags that can be changed after construction. Edges start visible and unselected, and the
 * constructors without a directed flag create directed edges. ClassRenderer reads the constant to
 * put the target end of an "inherit" edge at the bottom of a node.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.visual.Selectable;

/**
 * An edge that has a different constant depending on case.
 */
public class ConstantEdge extends DoubleEdge implements Selectable
{
    private final String _constant;
    private boolean _visible = true;
    private boolean _selected = false;

    public ConstantEdge(Object from, Object to, String constant)
    {
        this(from, to, true, constant);
    }

    public ConstantEdge(Object from, Object to, boolean directed,
        String constant)
    {
        super(from, to, directed);
        _constant = constant;
    }

    public ConstantEdge(Object from, Object to, Object secondFrom,
        Object secondTo, String constant)
    {
        this(from, to, secondFrom, secondTo, true, constant);
    }

    public ConstantEdge(Object from, Object to, Object secondFrom,
        Object secondTo, boolean directed, String constant)
    {
        super(from, to, secondFrom, secondTo, directed);
        _constant = constant;
    }

    public String getConstant()
    {
        return _constant;
    }

    public boolean isVisible()
    {
        return _visible;
    }

    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    public void setSelected(boolean sel)
    {
        _selected = sel;
    }

    public boolean isSelected()
    {
        return _selected;
    }
}
