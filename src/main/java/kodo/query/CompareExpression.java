package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * Compares two values: equal, not equal, less, greater, less or equal,
 * greater or equal. Ordering comparisons with null are false.
 */
class CompareExpression
    extends Exp
{
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LESS = 2;
    public static final int GREATER = 3;
    public static final int LESS_EQUAL = 4;
    public static final int GREATER_EQUAL = 5;

    private final Val _val1;
    private final Val _val2;
    private final int _op;

    public CompareExpression (Val val1, Val val2, int op)
    {
        _val1 = val1;
        _val2 = val2;
        _op = op;
    }

    protected boolean eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        return compare (_val1.eval (candidate, orig, pm, params),
            _val2.eval (candidate, orig, pm, params));
    }

    protected boolean eval (Collection candidates, KodoPersistenceManager pm,
        Object[] params)
    {
        // Each side is evaluated over the whole group with no original object, and only its first
        // result is compared.
        return compare (Val.first (_val1.eval (candidates, null, pm, params)),
            Val.first (_val2.eval (candidates, null, pm, params)));
    }

    private boolean compare (Object o1, Object o2)
    {
        // Equality is decided even when one or both sides are null.
        if (_op == EQUAL)
            return Filters.equal (o1, o2);
        if (_op == NOT_EQUAL)
            return !Filters.equal (o1, o2);
        // Any ordering with a null operand is false, even LESS_EQUAL on two nulls.
        if (o1 == null || o2 == null)
            return false;

        int cmp = Filters.compare (o1, o2);
        switch (_op)
        {
            case LESS:
                return cmp < 0;
            case GREATER:
                return cmp > 0;
            case LESS_EQUAL:
                return cmp <= 0;
            // Every op code not matched above lands here, not only GREATER_EQUAL.
            default:
                return cmp >= 0;
        }
    }
}
