package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * An arithmetic operation on one or two values; see the operation codes
 * of {@link Filters}.
 */
class Arithmetic
    extends Val
{
    private final Val _val1;
    private final Val _val2;
    private final int _op;

    /**
     * The second value is null for the unary operations.
     */
    public Arithmetic (Val val1, Val val2, int op)
    {
        _val1 = val1;
        _val2 = val2;
        _op = op;
    }

    public Class getType ()
    {
        // The second type is null for unary operations, as is the second operand passed to math.
        return Filters.mathType (_val1.getType (),
            (_val2 == null) ? null : _val2.getType (), _op);
    }

    public boolean hasVariables ()
    {
        return _val1.hasVariables ()
            || (_val2 != null && _val2.hasVariables ());
    }

    protected Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        Object o1 = _val1.eval (candidate, orig, pm, params);
        // Unary operations get null as their second operand.
        Object o2 = (_val2 == null) ? null
            : _val2.eval (candidate, orig, pm, params);
        return Filters.math (o1, o2, _op);
    }
}
