package com.belridex.ide.visual;

import com.belridex.graph.Edge;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * Interface implemented to {@link GraphComponent} can draw a graph.
 */
public interface GraphUI
{
    /**
     * Returns the unscaled size of this actor.
     */
    public Dimension getUnscaledSize(ActorInfo info);

    /**
     * Draws the actor represented by the ActorInfo.
     */
    public void drawActor(ActorInfo actor, JComponent c, 
			  AnchorSet anchor, GraphSelection selection, 
			  Graphics g);

    /**
     * Draws any interface that would be shown while using a 
     * PathDrawerAdapter.
     */
    public void drawing(Drawing drawing, GraphSelection sel, 
			AnchorSet anchor, Point end, Graphics g);

    /**
     * Draws an edge from the first point to the second.
     *
     * @param edge the edge that connects the two infos, if any -- this can
     * be null when drawing a temp edge.
     */
    public void drawEdge(Edge edge, ActorInfo from, ActorInfo to, 
			 AnchorSet anchor, GraphSelection sel, Graphics g);

    /**
     * Returns a GraphLayout to for this GraphUI.  The returned GraphLayout
     * is used to lay out a graph.
     */
    public GraphLayout newLayout();
}
