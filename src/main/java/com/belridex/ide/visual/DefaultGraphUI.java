/*
 * Draws each graph node as a bevelled box holding the node's toString text, and draws edges as
 * colored lines between anchor points on the box sides. One shared label both measures and paints
 * a node, so its text is set just before each use. A node's anchor side comes from its hash code,
 * and an edge's color encodes the pair of sides it leaves and enters.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.ui.swing.XLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Default, simple GraphUI implementation to draw rectangles
 * containing strings.
 */
public class DefaultGraphUI
    implements GraphUI
{
    private final JLabel label;
    /**
     * Passed unchanged to LineHelper.draw for every line; 2 unless setLineStyle changes it.
     */
    private int lineStyle = 2;

    public DefaultGraphUI()
    {
	label = new XLabel();
 	label.setBorder(BorderFactory.createEtchedBorder());
    }

    /**
     * Returns the unscaled size of this actor.
     */
    public Dimension getUnscaledSize(ActorInfo info)
    {
	label.setText(info.getActor().toString());
	return label.getPreferredSize();
    }

    public void drawing(Drawing drawing, GraphSelection sel, AnchorSet anchor,
			Point end, Graphics g)
    {
	Color color = Color.blue.brighter().brighter();

	DirectedPoint p1 = getAnchor(sel.getSelection());
	// The temporary line drawn while dragging ends at the pointer, which is treated as a point
	// arriving from the north.
	DirectedPoint p2 = new DirectedPoint(end, DirectedPoint.NORTH);
	
	g.setColor(color);
	LineHelper.draw(g, p1, p2, lineStyle);
    }

    public void drawActor(ActorInfo info, JComponent c, AnchorSet anchor, 
		   GraphSelection selection, Graphics g)
    {
	label.setText(info.getActor().toString());
	Dimension dim = label.getPreferredSize();
	// The ActorInfo itself is the box's top-left corner.
	Rectangle r = new Rectangle(info, dim);

	SwingUtilities.paintComponent(g, label, c, r);
	BorderFactory.createRaisedBevelBorder()
	    .paintBorder(label, g, r.x, r.y, r.width, r.height);

	// The selection is matched by reference, and the outline starts one pixel up and left of the
	// box.
	if(selection != null && selection.getSelection() == info) {
	    g.drawRect(info.x - 1, info.y - 1, dim.width, dim.height);
	}
    }

    public void drawEdge(Edge edge, ActorInfo from, ActorInfo to, 
			 AnchorSet anchor, GraphSelection sel,
			 Graphics g)
    {
	Color color = Color.red;

	DirectedPoint p1 = getAnchor(from);
	DirectedPoint p2 = getAnchor(to);

	// Each of the 16 pairs of start and end sides gets its own color; for example, NORTH to SOUTH
	// is red.
	switch (p1.direction)
	{
	    case DirectedPoint.NORTH:
		switch (p2.direction)
		{
		    case DirectedPoint.NORTH:
			color = Color.yellow;
			break;

		    case DirectedPoint.EAST:
			color = Color.magenta;
			break;

		    case DirectedPoint.SOUTH:
			color = Color.red;
			break;

		    case DirectedPoint.WEST:
			color = Color.pink;
			break;
		}

		break;

	    case DirectedPoint.EAST:
		switch (p2.direction)
		{
		    case DirectedPoint.NORTH:
			color = Color.orange;
			break;
			
		    case DirectedPoint.EAST:
			color = Color.green;
			break;
			
		    case DirectedPoint.SOUTH:
			color = Color.cyan;
			break;
			
		    case DirectedPoint.WEST:
			color = Color.blue;
			break;
		}

		break;

	    case DirectedPoint.SOUTH:
		switch (p2.direction)
		{
		    case DirectedPoint.NORTH:
			color = Color.orange.darker().darker();
			break;
			
		    case DirectedPoint.EAST:
			color = Color.black;
			break;
			
		    case DirectedPoint.SOUTH:
			color = Color.cyan.darker().darker();
			break;
			
		    case DirectedPoint.WEST:
			color = Color.gray;
			break;
		}

		break;

	    case DirectedPoint.WEST:
		switch (p2.direction)
		{
		    case DirectedPoint.NORTH:
			color = Color.orange.brighter().brighter();
			break;
			
		    case DirectedPoint.EAST:
			color = Color.green.darker().darker();
			break;
			
		    case DirectedPoint.SOUTH:
			color = Color.cyan.brighter().brighter();
			break;
			
		    case DirectedPoint.WEST:
			color = Color.blue.darker().darker();
			break;
		}
		    
		break;
	}

	g.setColor(color);
	LineHelper.draw(g, p1, p2, lineStyle);
    }

    private DirectedPoint getAnchor(ActorInfo actor)
    {
	// Maps abs(hashCode % 4) values 0, 1, 2, 3 to WEST, SOUTH, EAST, NORTH. For example, hash 6
	// gives 2, so 8 - 5 = 3 (EAST), and the anchor is the middle of the right edge; Math.abs folds
	// negative remainders, so hash -5 gives 1 and SOUTH.
	int dir = DirectedPoint.NORTH_WEST - 
	    (Math.abs(actor.getActor().hashCode() % 4) * 2 + 1);
	Dimension d = getUnscaledSize(actor);

	switch (dir)
	{
	    case DirectedPoint.NORTH:
		return new DirectedPoint(actor.x + d.width / 2, 
					 actor.y,
					 DirectedPoint.NORTH);
	    
	    case DirectedPoint.WEST:
		return new DirectedPoint(actor.x, 
					 actor.y + d.height / 2,
					 DirectedPoint.WEST);
	    
	    case DirectedPoint.EAST:
		return new DirectedPoint(actor.x + d.width, 
					 actor.y + d.height / 2,
					 DirectedPoint.EAST);

	    case DirectedPoint.SOUTH:
		return new DirectedPoint(actor.x + d.width / 2, 
					 actor.y + d.height,
					 DirectedPoint.SOUTH);
	}

	return null;
    }

    public GraphLayout newLayout()
    {
	// Returns a fresh layout on each call, since GridGraphLayout keeps placement state.
	return new GridGraphLayout();
    }

    public void setLineStyle(int lineStyle)
    {
	this.lineStyle = lineStyle;
    }
    
    public int getLineStyle()
    {
	return lineStyle;
    }
}
