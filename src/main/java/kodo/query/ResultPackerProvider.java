package kodo.query;

/**
 * Makes the {@link ResultPacker} that fills instances of a query's result
 * class.
 */
public interface ResultPackerProvider
{
    /**
     * A packer for results that are candidate instances.
     */
    public ResultPacker newResultPacker (Class candidate, String alias,
        Class resultClass);

    /**
     * A packer for projections of the given types and aliases.
     */
    public ResultPacker newResultPacker (Class[] types, String[] aliases,
        Class resultClass);
}
