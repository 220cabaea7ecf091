package kodo.query;

import kodo.conf.JDOConfiguration;

/**
 * What a {@link FilterParser} needs to know of the query it parses.
 */
public interface Resolver
{
    public boolean isDeclaredParameter (String name);

    public boolean isDeclaredVariable (String name);

    /**
     * The position of a declared parameter, or -1.
     */
    public int getDeclaredParameterIndex (String name);

    public Class getDeclaredParameterClass (String name);

    public Class getDeclaredVariableClass (String name);

    /**
     * Returns the listener registered under the given tag, such as "matches" or "startsWith".
     */
    public FilterListener getFilterListener (String tag);

    public AggregateListener getAggregateListener (String tag);

    /**
     * Gives access to the configuration the parser is working under.
     */
    public JDOConfiguration getConfiguration ();

    public Class getCandidateClass ();

    /**
     * Resolve a class name used in the query against its imports.
     */
    public Class toClass (String name);
}
