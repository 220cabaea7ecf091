package com.belridex.ide.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Wraps an icon and remembers where it was last painted, so mouse
 * events can be tested against it. A null icon paints nothing.
 */
public class LocationSensitiveIcon
    implements Icon
{
    private final Icon _icon;
    private Component _painted;
    private int _x;
    private int _y;

    public LocationSensitiveIcon (Icon icon)
    {
        _icon = icon;
    }

    public int getIconWidth ()
    {
        return (_icon == null) ? 0 : _icon.getIconWidth ();
    }

    public int getIconHeight ()
    {
        return (_icon == null) ? 0 : _icon.getIconHeight ();
    }

    public void paintIcon (Component c, Graphics g, int x, int y)
    {
        // The component and origin are kept so contains can map a point from any component into
        // the space the icon was drawn in.
        _painted = c;
        _x = x;
        _y = y;
        if (_icon != null)
            _icon.paintIcon (c, g, x, y);
    }

    /**
     * Return true if the event's point lies on the icon where it was last
     * painted; false if it has not been painted yet.
     */
    public boolean contains (MouseEvent e)
    {
        // An icon that has not been painted, or an event with no source component, never counts as
        // a hit.
        if (_painted == null || e.getComponent () == null)
            return false;
        Point p = SwingUtilities.convertPoint (e.getComponent (),
            e.getPoint (), _painted);
        // A null icon has zero size, and an empty rectangle contains no point, so it is never hit.
        return new Rectangle (_x, _y, getIconWidth (), getIconHeight ())
            .contains (p);
    }
}
