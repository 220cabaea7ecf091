package kodo.query;

import java.util.List;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * Base of the expressions evaluated in memory with parameters given by
 * name.
 */
abstract class InMemoryExpression
    implements Expression
{
    /**
     * Evaluate against the candidate; a type mismatch or a null on the way
     * makes the expression false.
     */
    public boolean evaluate (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params)
    {
        // Both exceptions are caught so that one candidate with a field of the wrong type or a
        // null along a path fails the filter without ending the whole query.
        try
        {
            return eval (candidate, orig, pm, params);
        }
        catch (ClassCastException cce)
        {
            return false;
        }
        catch (NullPointerException npe)
        {
            return false;
        }
    }

    /**
     * Subclasses may let ClassCastException or NullPointerException escape from here, because
     * evaluate turns either one into false.
     */
    protected abstract boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Map params);

    /**
     * Order the matches; this expression adds no ordering.
     */
    public void order (List matches, KodoPersistenceManager pm, Map params)
    {
    }
}
