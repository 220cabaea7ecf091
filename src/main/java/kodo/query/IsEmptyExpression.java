package kodo.query;

import java.util.Collection;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when a collection or map value is null or empty.
 */
class IsEmptyExpression
    extends Exp
{
    private final Val _val;

    public IsEmptyExpression (Val val)
    {
        _val = val;
    }

    protected boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        return isEmpty (_val.eval (candidate, orig, pm, params));
    }

    protected boolean eval (Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        // Over a group, only the first value is tested.
        return isEmpty (Val.first (_val.eval (candidates, null, pm, params)));
    }

    private static boolean isEmpty (Object o)
    {
        if (o instanceof Map)
            return ((Map) o).isEmpty ();
        // Null counts as empty. A non-null value that is neither a map nor a collection throws
        // ClassCastException.
        return o == null || ((Collection) o).isEmpty ();
    }
}
