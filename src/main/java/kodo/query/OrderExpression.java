/*
 * Sorts in-memory query results by the value that one expression gives for each candidate,
 * ascending or descending, then calls order on a wrapped expression with the same list. Filtering
 * through eval goes unchanged to the wrapped expression. The inner comparator evaluates the value
 * for both objects on every comparison and treats a null or failed evaluation as null.
 */
package kodo.query;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * In memory ordering.
 *
 */
class OrderExpression extends InMemoryExpression {

    /**
     * Caches the class used as the localizer's package key and is filled during static
     * initialization.
     */
    static Class orderExpressionClass;

    private static final Localizer _loc = Localizer.forPackage
        ((orderExpressionClass == null) ? (orderExpressionClass =
            classForName("kodo.query.OrderExpression"))
            : orderExpressionClass);

    private final InMemoryExpression _exp;
    private final InMemoryValue _val;
    /**
     * When true, sorts ascending with nulls last; when false, descending with nulls first.
     */
    private final boolean _asc;

    public OrderExpression(InMemoryExpression exp, InMemoryValue val,
        boolean asc) {
        _exp = exp;
        _val = val;
        _asc = asc;
    }

    protected boolean eval(Object candidate, Object orig,
        KodoPersistenceManager pm, Map params) {
        return _exp.evaluate(candidate, orig, pm, params);
    }

    public void order(List matches, KodoPersistenceManager pm, Map params) {
        // A null or empty list is left alone, and the wrapped expression is not called.
        if (matches == null || matches.isEmpty())
            return;

        // sort
        Collections.sort(matches, new OrderExpressionComparator(pm, params));

        // recurse
        _exp.order(matches, pm, params);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private class OrderExpressionComparator implements Comparator {

        private KodoPersistenceManager _pm;
        private Map _params;

        private OrderExpressionComparator(KodoPersistenceManager pm,
            Map params) {
            _pm = pm;
            _params = params;
        }

        /**
         * Values are evaluated again on every comparison rather than cached, so the path is
         * replayed many times per sort.
         */
        public int compare(Object o1, Object o2) {
            try {
                // A candidate whose path hits a null or fails a type check compares as a null
                // value.
                o1 = _val.evaluate(o1, null, _pm, _params);
            } catch (NullPointerException npe) {
                o1 = null;
            } catch (ClassCastException cce) {
                o1 = null;
            }

            try {
                o2 = _val.evaluate(o2, null, _pm, _params);
            } catch (NullPointerException npe) {
                o2 = null;
            } catch (ClassCastException cce) {
                o2 = null;
            }

            // Ascending puts nulls after non-null values and descending puts them before; for
            // example, ascending values 3, null, 1 sort as 1, 3, null.
            if (o1 == null && o2 == null)
                return 0;
            else if (o1 == null)
                return _asc ? 1 : -1;
            else if (o2 == null)
                return _asc ? -1 : 1;

            // Descending swaps the operands instead of negating the result, so a compareTo that
            // returns Integer.MIN_VALUE still reverses correctly.
            try {
                if (_asc)
                    return ((Comparable) o1).compareTo(o2);
                return ((Comparable) o2).compareTo(o1);
            } catch (ClassCastException cce) {
                // Values that do not implement Comparable, or cannot be compared with each other,
                // become a user error that names both values.
                throw new UserException
                    (_loc.get("not-comp", o1, o2));
            }
        }
    }
}
