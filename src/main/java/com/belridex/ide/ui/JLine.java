/*
 * Paints a horizontal line across its full width, centred vertically, in the foreground colour;
 * the constructor fixes the preferred height and setWidth changes only the preferred width.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public class JLine
    extends XComponent
{
	private int     _height;
	/**
	 * Starts at 0 and no constructor sets it, so nothing is drawn until setThickness is called.
	 */
	private int		_thick;
	
	public JLine()
	{
		this(Color.black, 3);
	}

	public JLine(Color c)
	{
		this(c, 3);
	}
	
	public JLine(Color c,
				 int height)
	{
        setOpaque(true);
		this.setBackground(Color.yellow);
		this.setForeground(c);	
		this.setPreferredSize(new Dimension(10, height));
	    
        _height = height;
	}

    public int getHeight()
    {
        return _height;
    }

	public int getThickness()
	{
		return _thick;
	}
	
	public void setThickness(int thick)
	{
		_thick = thick;
	}
	
	public Color getColor()
	{
		return getForeground();
	}

	public void setColor(Color c)
	{
		setForeground(c);
	}
    
    public void setWidth(int x)
    {
        setPreferredSize(new Dimension(x, _height));
    }

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);		
		
		Rectangle r = this.getBounds();
		int midy = (int)r.getHeight() / 2;

		g.setColor(this.getColor());
		// Each pass draws one row above and one below the middle; with height 10 and thickness 2,
		// midy is 5 and rows 4, 5 and 6 are drawn.
		for (int i = 0; i < _thick; i++) {
			g.drawLine(0, midy+i, r.width, midy+i);
			g.drawLine(0, midy-i, r.width, midy-i);			
		}
	}		
}
