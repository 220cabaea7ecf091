package kodo.query;

import java.util.Collection;
import java.util.Iterator;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when both expressions are. When the first binds a variable, the
 * second is tried with each value of the variable.
 */
class AndExpression
    extends Exp
{
    private final Exp _exp1;
    private final Exp _exp2;

    public AndExpression (Exp exp1, Exp exp2)
    {
        _exp1 = exp1;
        _exp2 = exp2;
    }

    public Exp getExpression1 ()
    {
        return _exp1;
    }

    public Exp getExpression2 ()
    {
        return _exp2;
    }

    protected boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // Without a bound variable this is a plain conjunction; the second expression runs only
        // when the first is true.
        if (!(_exp1 instanceof BindVariableExpression))
            return _exp1.evaluate (candidate, orig, pm, params)
                && _exp2.evaluate (candidate, orig, pm, params);

        BindVariableExpression bind = (BindVariableExpression) _exp1;
        Collection vals = bind.getVariableValues (candidate, orig, pm,
            params);
        // A null value collection binds nothing, so the conjunction is false.
        if (vals == null)
            return false;
        // True at the first value that binds and also satisfies the second expression; values
        // whose setValue returns false are skipped.
        for (Iterator itr = vals.iterator (); itr.hasNext ();)
            if (bind.getVariable ().setValue (itr.next ())
                && _exp2.evaluate (candidate, orig, pm, params))
                return true;
        return false;
    }

    protected boolean eval (Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        return _exp1.evaluate (candidates, pm, params)
            && _exp2.evaluate (candidates, pm, params);
    }
}
