/*
 * A DirectedPoint that also carries a line length; AnchorSet reads this length in place of the one
 * it computes, so a caller can fix how far an edge end reaches.
 */
package com.belridex.ide.visual;

import java.awt.Point;

public class AnchorPoint
    extends DirectedPoint
{
    public int length;

    public AnchorPoint(int x, int y, int direction, int length)
    {
	super(x, y, direction);
	this.length = length;
    }

    public AnchorPoint(DirectedPoint p, int length)
    {
	super(p, p.direction);
	this.length = length;
    }

    public AnchorPoint(Point p, int direction, int length)
    {
	super(p, direction);
	this.length = length;
    }

    public int getLength()
    {
	return length;
    }

    public void setLength(int val)
    {
	length = val;
    }
}
