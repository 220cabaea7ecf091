package com.belridex.graph;

/**
 * Told about the nodes and edges of a walk over a {@link Graph}.
 */
public interface GraphVisitor
{
    /**
     * A node was reached for the first time.
     */
    public void nodeSeen (Object node);

    /**
     * The walk continues from the given node.
     */
    public void nodeVisited (Object node);

    /**
     * The walk follows the given edge.
     */
    public void edgeVisited (Edge edge);
}
