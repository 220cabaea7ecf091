/*
 * Spreads edge ends that meet at the same spot so they don't overlap. Each point handed to adjust
 * is counted in a map keyed by its hash code, and clear resets all counts.
 */
package com.belridex.ide.visual;

import java.util.HashMap;
import java.util.Map;

public class AnchorSet
{
    private Map _points = new HashMap();
    private int _radius;
    private int _length = 7;
    private int _offset = 3;
    private int _space = 2;

    public AnchorSet(int radius)
    {
	_radius = radius;
    }

    public void clear()
    {
	_points.clear();
    }

    /**
     * An AnchorPoint keeps its own length; any other DirectedPoint gets the supplied default.
     */
    private int getLength(DirectedPoint p, int length)
    {
	return 
	    p instanceof AnchorPoint 
	    ? ((AnchorPoint)p).length 
	    : length;
    }

    /**
     * The first request at a spot returns that spot itself, with length _length plus any length p
     * already carries, so 7 for a plain DirectedPoint. Later requests search rings of candidates
     * to either side of p.
     */
    public AnchorPoint adjust(DirectedPoint p)
    {
	Integer hash = new Integer(p.hashCode());

	Integer count = (Integer)_points.get(hash);
	    
	if (count == null)
	{
	    _points.put(hash, new Integer(1));
	    return new AnchorPoint(p, _length + getLength(p, 0));
	}
	else
	{
	    AnchorPoint p1 = null;
	    AnchorPoint p2 = null;

	    // search ever further out until a free or less used slot is found
	    for (int mult = 0; true; mult++)
	    {
		// With the defaults, ring 0 uses length 10, and its first candidates for a NORTH point sit
		// at x-2 (length 11) and x+2 (length 10), then x-4 and x+4, out to _radius steps.
		int length = _length + _offset * (mult + 1);
		
		for (int n = 1; n <= _radius; n++)
		{
		    int offset = n * _space;
		    
		    switch (p.direction)
		    {
			case DirectedPoint.NORTH:
			case DirectedPoint.SOUTH:
			    p1 = new AnchorPoint(p.x - offset, 
						 p.y, 
						 p.direction,
						 getLength(p, length + 1));
			    p2 = new AnchorPoint(p.x + offset, 
						 p.y, 
						 p.direction, 
						 getLength(p, length));
			    break;
			    
			    
			case DirectedPoint.EAST:
			case DirectedPoint.WEST:
			    p1 = new AnchorPoint(p.x, 
						 p.y + offset, 
						 p.direction,
						 getLength(p, length + 1));
			    p2 = new AnchorPoint(p.x, 
						 p.y - offset, 
						 p.direction, 
						 getLength(p, length));
			    break;
		    }
		    
		    hash = new Integer(p1.hashCode());
		    count = (Integer)_points.get(hash);
		    
		    // A slot is taken if unused or used exactly mult times, so ring 0 takes only unused
		    // slots and ring 1 reuses slots used once.
		    if (count == null || count.intValue() == mult)
		    {
			_points.put(hash, 
				    count == null 
				    ? new Integer(1) 
				    : new Integer(count.intValue() + 1));
			return p1;
		    }
		    
		    hash = new Integer(p2.hashCode());
		    count = (Integer)_points.get(hash);
		    
		    if (count == null || count.intValue() == mult)
		    {
			_points.put(hash, 
				    count == null 
				    ? new Integer(1) 
				    : new Integer(count.intValue() + 1));
			return p2;
		    }
		}
	    }
	}
    }
}
