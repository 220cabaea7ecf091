package com.belridex.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Walks every node of a {@link Graph} breadth first, starting from each
 * node not reached yet in the graph's node order, and tells its visitors.
 */
public class BreadthFirstWalk
{
    private final Graph _graph;
    private final List _visitors = new ArrayList ();

    public BreadthFirstWalk (Graph graph)
    {
        _graph = graph;
    }

    public void addGraphVisitor (GraphVisitor visitor)
    {
        _visitors.add (visitor);
    }

    public void walk ()
    {
        Set seen = new HashSet ();
        LinkedList queue = new LinkedList ();
        // Iterates a copy, since a visitor that adds nodes would otherwise break the iteration;
        // nodes added during the walk are not used as starts.
        for (Iterator nodes = new ArrayList (_graph.getNodes ()).iterator ();
            nodes.hasNext ();)
        {
            Object start = nodes.next ();
            // A start already reached from an earlier start is skipped, so each node is visited
            // once.
            if (!seen.add (start))
                continue;
            // nodeSeen fires when a node is queued, nodeVisited when it is taken off the queue.
            seen (start);
            queue.add (start);
            while (!queue.isEmpty ())
            {
                Object node = queue.removeFirst ();
                for (int i = 0; i < _visitors.size (); i++)
                    ((GraphVisitor) _visitors.get (i)).nodeVisited (node);
                for (Iterator edges = _graph.getEdgesFrom (node).iterator ();
                    edges.hasNext ();)
                {
                    Edge edge = (Edge) edges.next ();
                    // Every edge from the node is reported, even to nodes already seen; an
                    // undirected edge is reported from both its ends.
                    for (int i = 0; i < _visitors.size (); i++)
                        ((GraphVisitor) _visitors.get (i)).edgeVisited (edge);
                    Object next = edge.getOther (node);
                    if (seen.add (next))
                    {
                        seen (next);
                        queue.add (next);
                    }
                }
            }
        }
    }

    private void seen (Object node)
    {
        for (int i = 0; i < _visitors.size (); i++)
            ((GraphVisitor) _visitors.get (i)).nodeSeen (node);
    }
}
