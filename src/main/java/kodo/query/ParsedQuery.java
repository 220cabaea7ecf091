package kodo.query;

/**
 * The clauses of a query as parsed by an {@link ExpressionFactory}.
 */
public class ParsedQuery
{
    public Expression filter = null;
    public Value[] results = null;
    public boolean distinct = false;
    public Value[] grouping = null;
    public Expression having = null;
    public Value[] ordering = null;
    /**
     * Runs parallel to ordering: ascending[i] gives the direction of ordering[i].
     */
    public boolean[] ascending = null;
    public boolean aggregate = false;
}
