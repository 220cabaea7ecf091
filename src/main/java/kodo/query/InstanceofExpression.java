package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * Matches if a value is an instance of a class.
 *
 */
class InstanceofExpression
    extends Exp
{
    private final Val _val;
    private final Class _cls;

    public InstanceofExpression(Val val, Class cls)
    {
        _val = val;
        // The class is passed through Filters.wrap before use, so the isInstance checks below see
        // the wrapped class rather than the one given.
        _cls = Filters.wrap(cls);
    }

    protected boolean eval(Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        return _cls.isInstance(_val.eval(candidate, orig, pm, params));
    }

    protected boolean eval(Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        // treat collections like single values; only compare on the first
        // element
        Collection c = _val.eval(candidates, null, pm, params);
        // A null or empty collection yields null, and isInstance(null) is false, so it never
        // matches.
        Object o = (c == null || c.isEmpty()) ? null : c.iterator().next();
        return _cls.isInstance(o);
    }
}
