package com.belridex.ide.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Paints several icons on top of each other, each with its own opacity
 * (0 to 1); the first is painted first. The size is that of the largest.
 */
public class MultiIcon
    implements Icon
{
    private final Icon[] _icons;
    private final float[] _alphas;

    /**
     * Arrays are kept as given. Alphas needs at least as many entries as icons; null icons are
     * skipped.
     */
    public MultiIcon (Icon[] icons, float[] alphas)
    {
        _icons = icons;
        _alphas = alphas;
    }

    public void paintIcon (Component c, Graphics g, int x, int y)
    {
        for (int i = 0; i < _icons.length; i++)
        {
            if (_icons[i] == null)
                continue;
            // A copy of the graphics, so the composite never reaches the caller's graphics or the
            // next icon.
            Graphics2D g2 = (Graphics2D) g.create ();
            // An alpha outside 0 to 1 makes AlphaComposite throw IllegalArgumentException.
            g2.setComposite (AlphaComposite.getInstance
                (AlphaComposite.SRC_OVER, _alphas[i]));
            // All icons share the same origin, so smaller ones sit at the top left.
            _icons[i].paintIcon (c, g2, x, y);
            g2.dispose ();
        }
    }

    public int getIconWidth ()
    {
        int w = 0;
        for (int i = 0; i < _icons.length; i++)
            if (_icons[i] != null)
                w = Math.max (w, _icons[i].getIconWidth ());
        return w;
    }

    public int getIconHeight ()
    {
        int h = 0;
        for (int i = 0; i < _icons.length; i++)
            if (_icons[i] != null)
                h = Math.max (h, _icons[i].getIconHeight ());
        return h;
    }
}
