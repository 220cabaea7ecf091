package kodo.datacache;

import kodo.query.ResultPacker;

/**
 * How the results of a cached query are made: the packer for its result
 * class (or null), the types of its result values, and its result class.
 */
class ResultInfo
{
    public final ResultPacker packer;
    public final Class[] types;
    public final Class resultClass;

    /**
     * Whether the results are candidate instances rather than values.
     */
    public final boolean resultsAreCandidateClass;

    public ResultInfo (ResultPacker packer, Class[] types, Class resultClass)
    {
        this.packer = packer;
        this.types = types;
        this.resultClass = resultClass;
        // An empty types array marks a query that returns candidate instances; types must not be
        // null.
        this.resultsAreCandidateClass = types.length == 0;
    }
}
