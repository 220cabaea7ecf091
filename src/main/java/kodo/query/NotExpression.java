package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when the given expression is not.
 */
class NotExpression
    extends Exp
{
    private final Exp _exp;

    public NotExpression (Exp exp)
    {
        _exp = exp;
    }

    protected boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // The inner expression goes through evaluate rather than eval, so its own handling is
        // applied before the result is negated.
        return !_exp.evaluate (candidate, orig, pm, params);
    }

    protected boolean eval (Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        return !_exp.evaluate (candidates, pm, params);
    }
}
