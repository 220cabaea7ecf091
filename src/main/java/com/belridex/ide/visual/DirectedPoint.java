/*
 * A Point tagged with a compass direction, coded 1 to 8 clockwise from NORTH.
 */
package com.belridex.ide.visual;

import java.awt.Point;

public class DirectedPoint
    extends Point
{
    public static final int EAST = 3;
    public static final int NORTH_EAST = 2;
    public static final int WEST = 7;
    public static final int NORTH_WEST = 8;
    public static final int SOUTH = 5;
    public static final int SOUTH_EAST = 4;
    public static final int NORTH = 1;
    public static final int SOUTH_WEST = 6;

    /**
     * Public and mutable; AnchorSet and DefaultGraphUI read it directly.
     */
    public int direction;

    /**
     * Leaves the point at 0,0.
     */
    public DirectedPoint(int direction)
    {
	this.direction = direction;
    }

    public DirectedPoint(int x, int y, int direction)
    {
	super(x, y);
	this.direction = direction;
    }

    public DirectedPoint(Point p, int direction)
    {
	this(p.x, p.y, direction);
    }

    public int getDirection()
    {
	return direction;
    }

    public void setDirection(int dir)
    {
	direction = dir;
    }

    /**
     * Converts the 1-to-8 code into a 0-to-7 clockwise index from north, which is the code minus
     * one; for example, SOUTH 5 gives 4. Any other code throws IllegalStateException.
     */
    public static int direction(DirectedPoint point)
    {
	switch (point.direction)
	{
	    case DirectedPoint.NORTH:
		return 0;

	    case DirectedPoint.EAST:
		return 2;

	    case DirectedPoint.SOUTH:
		return 4;

	    case DirectedPoint.WEST:
		return 6;

	    case DirectedPoint.NORTH_EAST:
		return 1;

	    case DirectedPoint.NORTH_WEST:
		return 7;

	    case DirectedPoint.SOUTH_EAST:
		return 3;

	    case DirectedPoint.SOUTH_WEST:
		return 5;
	}

	throw new IllegalStateException();
    }
}
