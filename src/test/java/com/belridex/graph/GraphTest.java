package com.belridex.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Walks and analysis of a small graph: a -> b -> c -> a, a -> d.
 */
public class GraphTest
{
    private Graph graph ()
    {
        Graph g = new Graph ();
        g.addEdge (new Edge ("a", "b", true));
        g.addEdge (new Edge ("b", "c", true));
        g.addEdge (new Edge ("c", "a", true));
        g.addEdge (new Edge ("a", "d", true));
        return g;
    }

    @Test
    public void testBreadthFirstWalk ()
    {
        final List seen = new ArrayList ();
        BreadthFirstWalk walk = new BreadthFirstWalk (graph ());
        walk.addGraphVisitor (new GraphVisitor ()
        {
            public void nodeSeen (Object node)
            {
                seen.add (node);
            }

            public void nodeVisited (Object node)
            {
            }

            public void edgeVisited (Edge edge)
            {
            }
        });
        walk.walk ();
        // Walking from a, both of a's successors b and d are seen before c, which is reached only
        // through b.
        assertEquals (Arrays.asList (new Object[] { "a", "b", "d", "c" }),
            seen);
    }

    @Test
    public void testDepthFirstAnalysis ()
    {
        Graph g = graph ();
        DepthFirstAnalysis dfa = new DepthFirstAnalysis (g);
        List backs = new ArrayList (dfa.getEdges (DepthFirstAnalysis.EDGE_BACK));
        // The cycle a -> b -> c -> a yields a single back edge, from c.
        assertEquals (1, backs.size ());
        assertEquals ("c", ((Edge) backs.get (0)).getFrom ());
        assertEquals (Arrays.asList (new Object[] { "a", "b", "c", "d" }),
            dfa.getSortedNodes (null));
        // The reversed comparator puts d ahead of b among a's successors.
        assertEquals (Arrays.asList (new Object[] { "a", "d", "b", "c" }),
            dfa.getSortedNodes (String.CASE_INSENSITIVE_ORDER.reversed ()));

        // Removing a drops its three edges (a -> b, c -> a, a -> d), leaving b -> c.
        g.removeNode ("a");
        assertEquals (1, g.getEdges ().size ());
        assertEquals (1, g.getEdges ("b", "c").size ());
    }
}
