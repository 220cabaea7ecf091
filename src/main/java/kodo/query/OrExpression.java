package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when either expression is.
 */
class OrExpression
    extends Exp
{
    private final Exp _exp1;
    private final Exp _exp2;

    public OrExpression (Exp exp1, Exp exp2)
    {
        _exp1 = exp1;
        _exp2 = exp2;
    }

    protected boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // Short-circuits: the second expression is not evaluated when the first is true, so any
        // binding it would make does not happen.
        return _exp1.evaluate (candidate, orig, pm, params)
            || _exp2.evaluate (candidate, orig, pm, params);
    }

    protected boolean eval (Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        return _exp1.evaluate (candidates, pm, params)
            || _exp2.evaluate (candidates, pm, params);
    }
}
