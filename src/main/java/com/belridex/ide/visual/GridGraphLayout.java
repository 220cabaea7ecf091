/*
 * Lays out a graph on a grid of cells and turns each cell into a pixel position. doLayout can
 * first seed the grid from positions already on the component; a breadth-first walk then calls
 * nodeSeen, which puts each node not yet placed into the first free cell. Placements and used
 * cells persist on the instance, so a later doLayout keeps earlier positions. Each node then
 * becomes an ActorInfo centred in a cell sized for the largest node.
 */
package com.belridex.ide.visual;

import com.belridex.graph.BreadthFirstWalk;
import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.graph.GraphVisitor;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GridGraphLayout
    implements GraphVisitor, GraphLayout
{
    private Map _placed = new HashMap();
    /**
     * Grid cells already taken, matched by coordinates since Point compares by x and y.
     */
    private Set _used = new HashSet();
    private Point _offset = new Point(0, 0);
    private double _scale = 1;
    private int _max;
    private Map _infoMap = new HashMap();
    private int minx, miny, maxx, maxy;
    private int cellx, celly;

    public GridGraphLayout()
    {
    }

    public void doLayout(Graph g, GraphComponent gc, boolean initialLoad)
    {
	Collection nodes = g.getNodes();

	// Target grid side in cells: 10 nodes give 3.
	_max = (int)Math.floor(Math.sqrt(nodes.size()));

	if (initialLoad)
	{
	    preprocess(gc);
	}

	BreadthFirstWalk walk = new BreadthFirstWalk(g);
	walk.addGraphVisitor(this);
	walk.walk();

	cellx = 1;
	celly = 1;
	minx = Integer.MAX_VALUE;
	miny = Integer.MAX_VALUE;
	maxx = Integer.MIN_VALUE;
	maxy = Integer.MIN_VALUE;

	ActorInfo[] infos = new ActorInfo[nodes.size()];
	Iterator itr = nodes.iterator();
	int i = 0;

	while (itr.hasNext())
	{
	    infos[i] = new ActorInfo(itr.next());

	    Dimension size = gc.getGraphUI().getUnscaledSize(infos[i]);

	    if (size.width > cellx)
	    {
		cellx = size.width;
	    }

	    if (size.height > celly)
	    {
		celly = size.height;
	    }

	    i++;
	}

	// Pads each cell by 30 pixels; cellx starts at 1, so even a zero size yields 31.
	cellx += 30;
	celly += 30;

	for (int i2 = 0; i2 < infos.length; i2++)
	{
	    Point rel = getLocation(infos[i2].getActor());
	    Dimension dim = gc.getGraphUI().getUnscaledSize(infos[i2]);
	    int offx = (cellx - dim.width) / 2;
	    int offy = (celly - dim.height) /  2;
	    
	    // Turns the placed pixel position back into a cell index before sizing it by the cell.
	    rel = scaleToGrid(rel, true, false);
	    // Half a cell of margin, then centred in the cell: if the widest node is 70, cellx is 100,
	    // so a 50-wide node in column 2 lands at 200 + 50 + 25 = 275.
	    infos[i2].x = rel.x * cellx + cellx / 2 + offx;
	    infos[i2].y = rel.y * celly + celly / 2 + offy;

	    checkSize(infos[i2]);

	    _infoMap.put(infos[i2].getActor(), infos[i2]);
	}
    }

    private void checkSize(ActorInfo info)
    {
	if (info.x < minx)
	{
	    minx = info.x;
	}

	if (info.y < miny)
	{
	    miny = info.y;
	}

	if (info.x > maxx)
	{
	    maxx = info.x;
	}

	if (info.y > maxy)
	{
	    maxy = info.y;
	}
    }

    public Point getLocation(Object node)
    {
	return (Point)_placed.get(node);
    }


    public Map getInfoMap()
    {
	return _infoMap;
    }

    /**
     * Covers top-left corners only, so two extra cells allow for the last node and the margin; the
     * result is multiplied by _scale, which stays 1 unless preprocess raised it.
     */
    public Dimension getPreferredSize()
    {
	return new Dimension((int)(_scale * (maxx - minx + cellx * 2)),
			     (int)(_scale * (maxy - miny + celly * 2)));
    }

    private void preprocess(GraphComponent gc)
    {
	if (gc == null)
	{
	    return;
	}

	ActorInfo[] infos = gc.getActorInfos();

	if (infos.length == 0)
	{
	    return;
	}

	Dimension size;
	GraphUI ui = gc.getGraphUI();
	double maxx = Double.MIN_VALUE;
	double maxy = Double.MIN_VALUE;
	double minx = Double.MAX_VALUE;
	double miny = Double.MAX_VALUE;
	int pad = 10;

	for (int i = 0; i < infos.length; i++)
	{
	    size = ui.getUnscaledSize(infos[i]);

	    if (infos[i].x + size.width + pad > maxx)
	    {
		maxx = infos[i].x + size.width + pad;
	    }

	    if (infos[i].y + size.height + pad > maxy)
	    {
		maxy = infos[i].y + size.height + pad;
	    }

	    if (infos[i].x < minx)
	    {
		minx = infos[i].x;
	    }

	    if (infos[i].y < miny)
	    {
		miny = infos[i].y;
	    }
	}

	_offset = new Point((int)minx, (int)miny);
	// Scale is pixels per cell, at least 1, chosen so the existing span fits into about _max
	// cells: spans of 300 by 150 with _max 3 give 100.
	_scale = Math.max(1, (maxx - minx) / _max);
	_scale = Math.max(_scale, (maxy - miny) / _max);

	for (int i = 0; i < infos.length; i++)
	{
	    Point loc = scaleToGrid(infos[i], true, false);
	    _used.add(loc);

	    size = ui.getUnscaledSize(infos[i]);
	    Point end = new Point(infos[i].x + size.width, infos[i].y + size.height);
	    end = scaleToGrid(end, false, false);

	    // Marks every cell a node's box covers; for example, a box from 120,40 to 200,60 at scale
	    // 100 and offset 0,0 covers cells 1,0 and 2,0.
	    for (int x = loc.x; x <= end.x; x++)
	    {
		for (int y = loc.y; y <= end.y; y++)
		{
		    Point px = new Point(x, y);
		    _used.add(px);
		}
	    }

	    _placed.put(infos[i].getActor(), infos[i]);
	}
    }

    private Point scaleToGrid(Point p, boolean clone, boolean roundUp)
    {
	if (clone)
	{
	    p = new Point(p);
	}

	p.translate(_offset.x * -1, _offset.y * -1);

	if (roundUp)
	{
	    p.x = (int)Math.ceil(p.getX() / _scale);
	    p.y = (int)Math.ceil(p.getY() / _scale);
	}
	else
	{
	    p.x = (int)Math.floor(p.getX() / _scale);
	    p.y = (int)Math.floor(p.getY() / _scale);
	}

	return p;
    }

    private void place(Object node)
    {
	if (_placed.get(node) != null)
	{
	    return;
	}
	
	// Candidates run (0,0), then (1,0), (0,1), then (2,0), (1,1), (0,2); the search stops with
	// look on the first free one.
	Point look = new Point(0, 0);

	boolean find = false;
	
	// walk the grid diagonal by diagonal until a free cell turns up
	for (int dx = 0; !find; dx++)
	{
	    for (int y = 0; !find && y < dx + 1; y++)
	    {
		look.x = dx - y;
		look.y = y;
		
		if (!_used.contains(look))
		{
		    find = true;
		}
	    }
	}

	_used.add(look);

	Point loc = new Point(look);
	// Ceil here and floor in doLayout round-trip because the scale is at least 1: cell 3 at scale
	// 1.5 becomes 5 pixels, and 5 / 1.5 floors back to 3.
	loc.x = (int)Math.ceil(loc.x * _scale);
	loc.y = (int)Math.ceil(loc.y * _scale);

	loc.translate(_offset.x, _offset.y);

	_placed.put(node, loc);
    }

    public void nodeSeen(Object node)
    {
	place(node);
    }

    public void nodeVisited(Object node)
    {
    }

    public void edgeVisited(Edge e)
    {
    }

}
