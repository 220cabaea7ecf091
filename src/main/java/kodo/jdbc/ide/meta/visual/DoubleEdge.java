/*
 * Extends a graph Edge with two optional objects, secondFrom and secondTo, naming the part of each
 * end node the edge attaches to. The three-argument constructor leaves both null, and either can
 * be replaced later through its setter.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;

/**
 * An edge that optionally draws to particular parts of a class.
 */
public class DoubleEdge extends Edge
{
    private Object _secondFrom;
    private Object _secondTo;

    public DoubleEdge(Object from, Object to, boolean directed)
    {
        super(from, to, directed);
    }

    public DoubleEdge(Object from, Object to, Object secondFrom,
        Object secondTo, boolean directed)
    {
        super(from, to, directed);
        _secondFrom = secondFrom;
        _secondTo = secondTo;
    }

    public Object getSecondFrom()
    {
        return _secondFrom;
    }

    public Object getSecondTo()
    {
        return _secondTo;
    }

    public void setSecondFrom(Object from)
    {
        _secondFrom = from;
    }

    public void setSecondTo(Object to)
    {
        _secondTo = to;
    }
}
