/*
 * Builds a test graph of Integer nodes 3 to num, with an edge from each earlier number to each
 * later number it divides; for example, 12 gets edges from 3, 4 and 6.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RandomGraph
{
    public static Graph random()
    {
	return random(30);
    }

    public static Graph random(int num)
    {
	Graph g = new Graph();

	Set numbers = new HashSet();

	for (int i = 3; i <= num; i++)
	{
	    Number n = new Integer(i);
	    g.addNode(n);

	    for (Iterator j = numbers.iterator(); j.hasNext(); )
	    {
		Number m = (Number)j.next();

		if (n.intValue() % m.intValue() == 0)
		{
		    g.addEdge(new Edge(m, n, false));
		}
	    }

	    numbers.add(n);
	}

	return g;
    }
}
