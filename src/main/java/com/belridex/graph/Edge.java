package com.belridex.graph;

/**
 * An edge between two nodes of a {@link Graph}, directed from the first
 * to the second or undirected, with an optional user object.
 */
public class Edge
{
    private final Object _from;
    private final Object _to;
    private final boolean _directed;
    private Object _userObject;

    public Edge (Object from, Object to, boolean directed)
    {
        _from = from;
        _to = to;
        _directed = directed;
    }

    public Object getFrom ()
    {
        return _from;
    }

    public Object getTo ()
    {
        return _to;
    }

    public boolean isDirected ()
    {
        return _directed;
    }

    /**
     * Return the node at the other end from the given one.
     */
    public Object getOther (Object node)
    {
        // Compares by identity; a self-loop returns its own node, and a node at neither end gets
        // the from node.
        return (node == _from) ? _to : _from;
    }

    /**
     * Whether the edge leads from the given node: it is its start, or
     * either end of an undirected edge.
     */
    public boolean isFrom (Object node)
    {
        // Both checks compare by identity, so callers must pass the very node object the edge
        // holds.
        return node == _from || (!_directed && node == _to);
    }

    /**
     * Whether the edge leads to the given node.
     */
    public boolean isTo (Object node)
    {
        // Mirrors isFrom, so an undirected edge leads both to and from each end.
        return node == _to || (!_directed && node == _from);
    }

    public Object getUserObject ()
    {
        return _userObject;
    }

    public void setUserObject (Object obj)
    {
        _userObject = obj;
    }

    public String toString ()
    {
        return _from + (_directed ? " -> " : " -- ") + _to;
    }
}
