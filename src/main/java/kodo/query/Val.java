package kodo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * A value evaluated in memory against a candidate, or against a group of
 * candidates.
 */
abstract class Val
    implements Value
{
    private ClassMetaData _meta = null;

    /**
     * Evaluate against the given candidate; a type mismatch or a null on
     * the way gives null.
     */
    public final Object evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // A ClassCastException or NullPointerException thrown anywhere inside eval, at any depth,
        // makes the value null instead of failing the query.
        try
        {
            return eval (candidate, orig, pm, params);
        }
        catch (ClassCastException cce)
        {
            return null;
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    protected abstract Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params);

    /**
     * Evaluate against each of the candidates of a group, giving one
     * value per candidate; aggregates give a single value instead.
     */
    protected Collection eval (Collection candidates, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        List ret = new ArrayList (candidates.size ());
        Object candidate;
        for (Iterator itr = candidates.iterator (); itr.hasNext ();)
        {
            candidate = itr.next ();
            // With no orig given, each candidate is its own original; otherwise every candidate
            // shares the given one. The result keeps candidate order and size, and an empty group
            // gives an empty list.
            ret.add (evaluate (candidate, (orig == null) ? candidate : orig,
                pm, params));
        }
        return ret;
    }

    public abstract Class getType ();

    /**
     * Does nothing by default.
     */
    public void castTo (Class type)
    {
    }

    public boolean isVariable ()
    {
        return false;
    }

    /**
     * Whether this value depends on a query variable.
     */
    public boolean hasVariables ()
    {
        return false;
    }

    public ClassMetaData getMetaData ()
    {
        return _meta;
    }

    public void setMetaData (ClassMetaData meta)
    {
        _meta = meta;
    }

    /**
     * The first element of the given collection, or null.
     */
    static Object first (Collection c)
    {
        // A null and an empty collection both give null, so a null result can't tell an empty
        // group from a null first value.
        return (c == null || c.isEmpty ()) ? null : c.iterator ().next ();
    }
}
