package com.belridex.ide.visual;

import com.belridex.graph.Graph;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

/**
 * Provides a means for performing a layout on a Graph.
 */
public interface GraphLayout
{
    /**
     * Performs the layout.
     */
    public void doLayout(Graph graph, GraphComponent gc, boolean initialLoad);

    /**
     * Returns the cell that the given node is located in.
     */
    public Point getLocation(Object node);

    /**
     * Returns a map from Node ->  ActorInfo.
     */
    public Map getInfoMap();

    /**
     * Returns the preferred size of this laid out Graph.
     */
    public Dimension getPreferredSize();
}
