package com.belridex.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Classifies the edges of a {@link Graph} by a depth-first search and
 * orders its nodes so that each comes after the nodes with edges to it,
 * leaving out the back edges that close cycles.
 */
public class DepthFirstAnalysis
{
    public static final int EDGE_TREE = 1;
    public static final int EDGE_BACK = 2;
    public static final int EDGE_FORWARD = 3;
    public static final int EDGE_CROSS = 4;

    private final Graph _graph;
    private final Map _edgeTypes = new HashMap ();
    // node -> order of discovery, and whether its search finished
    private final Map _discovered = new HashMap ();
    private final Map _finished = new HashMap ();

    public DepthFirstAnalysis (Graph graph)
    {
        _graph = graph;
        for (Iterator itr = graph.getNodes ().iterator (); itr.hasNext ();)
        {
            Object node = itr.next ();
            // Each node not yet discovered starts a new search, in the graph's node order, so
            // every node and every edge from it gets a type.
            if (!_discovered.containsKey (node))
                visit (node);
        }
    }

    private void visit (Object node)
    {
        _discovered.put (node, new Integer (_discovered.size ()));
        for (Iterator itr = _graph.getEdgesFrom (node).iterator ();
            itr.hasNext ();)
        {
            Edge edge = (Edge) itr.next ();
            // An undirected edge is also listed from its other end; skipping it once typed keeps a
            // tree edge from being retyped as a back edge.
            if (_edgeTypes.containsKey (edge))
                continue;
            Object next = edge.getOther (node);
            // Discovered but unfinished means next is on the current path, so the edge closes a
            // cycle; a finished node discovered later is a descendant (forward), one discovered
            // earlier is in another branch (cross).
            if (!_discovered.containsKey (next))
            {
                _edgeTypes.put (edge, new Integer (EDGE_TREE));
                visit (next);
            }
            else if (!_finished.containsKey (next))
                _edgeTypes.put (edge, new Integer (EDGE_BACK));
            else if (((Integer) _discovered.get (next)).intValue ()
                > ((Integer) _discovered.get (node)).intValue ())
                _edgeTypes.put (edge, new Integer (EDGE_FORWARD));
            else
                _edgeTypes.put (edge, new Integer (EDGE_CROSS));
        }
        _finished.put (node, Boolean.TRUE);
    }

    /**
     * Return the edges of the given type, such as {@link #EDGE_BACK}.
     */
    public Collection getEdges (int type)
    {
        List edges = new ArrayList ();
        for (Iterator itr = _graph.getEdges ().iterator (); itr.hasNext ();)
        {
            Object edge = itr.next ();
            Integer t = (Integer) _edgeTypes.get (edge);
            if (t != null && t.intValue () == type)
                edges.add (edge);
        }
        return edges;
    }

    /**
     * Return the nodes so that, back edges aside, every edge leads from an
     * earlier node to a later one. Among nodes free to come next, the
     * comparator picks the first, or else the graph's node order.
     */
    public List getSortedNodes (final Comparator comp)
    {
        final Map index = new HashMap ();
        final Map incoming = new HashMap ();
        for (Iterator itr = _graph.getNodes ().iterator (); itr.hasNext ();)
        {
            Object node = itr.next ();
            index.put (node, new Integer (index.size ()));
            incoming.put (node, new Integer (0));
        }
        // Every directed cycle holds a back edge, so leaving them out lets every node's count
        // reach zero.
        Set backs = new HashSet (getEdges (EDGE_BACK));
        for (Iterator itr = _graph.getEdges ().iterator (); itr.hasNext ();)
        {
            Edge edge = (Edge) itr.next ();
            // Undirected edges impose no order and are not counted.
            if (!backs.contains (edge) && edge.isDirected ())
                incoming.put (edge.getTo (), new Integer (((Integer) incoming.
                    get (edge.getTo ())).intValue () + 1));
        }

        // At least 1, since PriorityQueue rejects a capacity of 0, which an empty graph would
        // give.
        PriorityQueue ready = new PriorityQueue (index.size () + 1,
            new Comparator ()
            {
                public int compare (Object o1, Object o2)
                {
                    // Without a comparator, or on a tie, the graph's node order decides.
                    int c = (comp == null) ? 0 : comp.compare (o1, o2);
                    if (c != 0)
                        return c;
                    return ((Integer) index.get (o1)).intValue ()
                        - ((Integer) index.get (o2)).intValue ();
                }
            });
        for (Iterator itr = incoming.entrySet ().iterator (); itr.hasNext ();)
        {
            Map.Entry entry = (Map.Entry) itr.next ();
            if (((Integer) entry.getValue ()).intValue () == 0)
                ready.add (entry.getKey ());
        }

        List sorted = new ArrayList (index.size ());
        while (!ready.isEmpty ())
        {
            Object node = ready.poll ();
            sorted.add (node);
            for (Iterator itr = _graph.getEdgesFrom (node).iterator ();
                itr.hasNext ();)
            {
                Edge edge = (Edge) itr.next ();
                if (backs.contains (edge) || !edge.isDirected ())
                    continue;
                int left = ((Integer) incoming.get (edge.getTo ())).
                    intValue () - 1;
                incoming.put (edge.getTo (), new Integer (left));
                // Example: for a -> b, b -> c, c -> a, the search makes c -> a a back edge, giving
                // a, b, c.
                if (left == 0)
                    ready.add (edge.getTo ());
            }
        }
        return sorted;
    }
}
