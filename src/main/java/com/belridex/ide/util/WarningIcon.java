/*
 * Icon that draws the warning.gif image found beside this class over another icon, or shows that
 * image alone, through MultiIcon.
 */
package com.belridex.ide.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class WarningIcon
    extends MultiIcon
{
    private static final Icon WARNING =
        new ImageIcon(WarningIcon.class.getResource("warning.gif"));

    public WarningIcon(Icon inner) {
        super(new Icon[]{ inner, WARNING }, new float[]{ 1, 0.92f });
    }

    public WarningIcon() {
        super(new Icon[]{ WARNING }, new float[]{ 1 });
    }
}
