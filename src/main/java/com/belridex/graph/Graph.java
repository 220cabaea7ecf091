package com.belridex.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph of nodes and {@link Edge}s; nodes keep the order in which they
 * were added.
 */
public class Graph
{
    // node -> list of the edges touching it
    private final Map _nodes = new LinkedHashMap ();
    private final List _edges = new ArrayList ();

    /**
     * Add the node if it is not in the graph yet.
     */
    public void addNode (Object node)
    {
        if (!_nodes.containsKey (node))
            _nodes.put (node, new ArrayList ());
    }

    /**
     * Remove the node and its edges.
     */
    public boolean removeNode (Object node)
    {
        List edges = (List) _nodes.get (node);
        if (edges == null)
            return false;
        // Iterates a copy, since removeEdge removes from this same list.
        for (Iterator itr = new ArrayList (edges).iterator (); itr.hasNext ();)
            removeEdge ((Edge) itr.next ());
        _nodes.remove (node);
        return true;
    }

    public Collection getNodes ()
    {
        // A live read-only view: adding nodes while iterating it fails, so walkers that may change
        // the graph copy it first.
        return Collections.unmodifiableSet (_nodes.keySet ());
    }

    /**
     * Add the edge, and its nodes if they are not in the graph yet.
     */
    public void addEdge (Edge edge)
    {
        addNode (edge.getFrom ());
        addNode (edge.getTo ());
        _edges.add (edge);
        ((List) _nodes.get (edge.getFrom ())).add (edge);
        // A self-loop goes into its node's list once, so getEdgesFrom does not return it twice.
        if (edge.getTo () != edge.getFrom ())
            ((List) _nodes.get (edge.getTo ())).add (edge);
    }

    public boolean removeEdge (Edge edge)
    {
        // If found, the edge leaves both end lists; for a self-loop the second removal finds
        // nothing.
        if (!_edges.remove (edge))
            return false;
        ((List) _nodes.get (edge.getFrom ())).remove (edge);
        ((List) _nodes.get (edge.getTo ())).remove (edge);
        return true;
    }

    public Collection getEdges ()
    {
        return Collections.unmodifiableList (_edges);
    }

    /**
     * Return the edges leading from the first node to the second.
     */
    public Collection getEdges (Object from, Object to)
    {
        List found = new ArrayList ();
        for (Iterator itr = getEdgesFrom (from).iterator (); itr.hasNext ();)
        {
            Edge edge = (Edge) itr.next ();
            // Uses getOther's identity test, so an undirected edge matches whichever end is the
            // first node.
            if (edge.getOther (from) == to)
                found.add (edge);
        }
        return found;
    }

    /**
     * Return the edges leading from the given node.
     */
    public Collection getEdgesFrom (Object node)
    {
        List found = new ArrayList ();
        List edges = (List) _nodes.get (node);
        // A node not in the graph yields an empty list, not null.
        for (int i = 0; edges != null && i < edges.size (); i++)
            if (((Edge) edges.get (i)).isFrom (node))
                found.add (edges.get (i));
        return found;
    }

    /**
     * Return the edges leading to the given node.
     */
    public Collection getEdgesTo (Object node)
    {
        List found = new ArrayList ();
        List edges = (List) _nodes.get (node);
        for (int i = 0; edges != null && i < edges.size (); i++)
            if (((Edge) edges.get (i)).isTo (node))
                found.add (edges.get (i));
        return found;
    }
}
