/*
 * A toggle button that paints itself as a single 3D rectangle in its foreground color: raised when
 * unselected and darker and sunken when selected. When a selected color is set, it adds a
 * one-pixel outline while pressed.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XToggleButton;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * This is a ToggleButton that can display a colored border on top of the
 * usual three-dimensional border, to highlight that it is pressed.
 */
public class ColorToggleButton
    extends XToggleButton
{
    /**
     * Null means no outline is drawn when selected.
     */
    private Color _selected = null;

    public ColorToggleButton()
    {
        super();
    }

    public ColorToggleButton(Color c)
    {
        this(c, null);
    }

    public ColorToggleButton(Color c, Color selected)
    {
        super();

        setForeground(c);
        _selected = selected;
    }

    public void setSelectedColor(Color c)
    {
        _selected = c;
    }

    public Color getSelectedColor()
    {
        return _selected;
    }

    /**
     * Painting uses component-local coordinates from 0,0; the bounds supply only width and height.
     */
    public void paintComponent(Graphics g)
    {
        Rectangle bounds = getBounds();
        Color color = getForeground();
        boolean raised = !isSelected();

        if(!raised)
            color = color.darker();

        int offset = 0;

        // On a 20x10 button that is selected, the outline covers 0,0 to 19,9 and the 3D rectangle
        // is drawn at 1,1 with size 18x8 inside it.
        if(_selected != null)
        {
            if(isSelected())
            {
                g.setColor(_selected);
                g.drawRect(0 + 0, 0 + 0, bounds.width - 1,
                    bounds.height - 1);
                offset = 1;
            }
        }

        g.setColor(color);
        g.fill3DRect(0 + offset, 0 + offset, bounds.width - offset - 1,
            bounds.height - offset - 1, raised);
    }
}
