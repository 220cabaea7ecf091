package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when a boolean value is true.
 */
class ValExpression
    extends Exp
{
    private final Val _val;

    public ValExpression (Val val)
    {
        _val = val;
    }

    protected boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // Only Boolean.TRUE counts. A null from a failed evaluation, or any non-Boolean value,
        // makes the expression false.
        return Boolean.TRUE.equals (_val.eval (candidate, orig, pm, params));
    }

    protected boolean eval (Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        // Only the first value of the group decides.
        return Boolean.TRUE.equals (Val.first (_val.eval (candidates, null,
            pm, params)));
    }
}
