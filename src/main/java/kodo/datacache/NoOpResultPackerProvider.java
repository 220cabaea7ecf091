package kodo.datacache;

import kodo.query.ResultPacker;
import kodo.query.ResultPackerProvider;

/**
 * Makes packers that leave results as they are: candidate instances stay
 * instances and projections stay arrays.
 */
class NoOpResultPackerProvider
    implements ResultPackerProvider
{
    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final NoOpResultPackerProvider SINGLETON =
        new NoOpResultPackerProvider ();

    public ResultPacker newResultPacker (Class candidate, String alias,
        Class resultClass)
    {
        // The requested result class is ignored. Object.class and Object[].class leave results
        // unchanged.
        return new ResultPacker (candidate, alias, Object.class);
    }

    public ResultPacker newResultPacker (Class[] types, String[] aliases,
        Class resultClass)
    {
        return new ResultPacker (types, aliases, Object[].class);
    }
}
