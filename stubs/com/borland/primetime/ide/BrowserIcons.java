// Stand-in of the JBuilder OpenTools API (host IDE, not served): the host's icons; blank here.
package com.borland.primetime.ide;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BrowserIcons
{
    public static final Icon ICON_CONSOLEERR = new ImageIcon
        (new BufferedImage (16, 16, BufferedImage.TYPE_INT_ARGB));
}
