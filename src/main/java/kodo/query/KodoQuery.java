package kodo.query;

import java.util.Collection;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;

/**
 * A query with the extensions of this implementation: query languages,
 * filter and aggregate listeners, results, grouping and ranges.
 */
public interface KodoQuery
{
    public void setClass (Class cls);

    public void setCandidates (Extent candidates);

    /**
     * A collection candidate source and an extent candidate source are alternatives to each other.
     */
    public void setCandidates (Collection candidates);

    public void setFilter (String filter);

    public void declareImports (String imports);

    public void declareParameters (String parameters);

    public void declareVariables (String variables);

    public void setOrdering (String ordering);

    public void setIgnoreCache (boolean ignoreCache);

    public boolean getIgnoreCache ();

    public void compile ();

    public Object execute ();

    /**
     * Positional parameters follow the order given to declareParameters.
     */
    public Object execute (Object param);

    public Object execute (Object param1, Object param2);

    public Object execute (Object param1, Object param2, Object param3);

    /**
     * The map is keyed by parameter name.
     */
    public Object executeWithMap (Map parameters);

    public Object executeWithArray (Object[] parameters);

    public PersistenceManager getPersistenceManager ();

    /**
     * Closes one result returned by execute. closeAll closes every result still open.
     */
    public void close (Object result);

    public void closeAll ();

    /**
     * The language of this query, such as JDOQL or SQL.
     */
    public String getLanguage ();

    /**
     * The fetch configuration used for the results.
     */
    public FetchConfiguration getFetchConfiguration ();

    public Collection getFilterListeners ();

    public void addFilterListener (FilterListener listener);

    public void removeFilterListener (FilterListener listener);

    public Collection getAggregateListeners ();

    public void addAggregateListener (AggregateListener listener);

    public void removeAggregateListener (AggregateListener listener);

    /**
     * The commands the datastore would run for this query, such as SQL.
     */
    public String[] getDataStoreActions (Map parameters);

    public KodoExtent getCandidateExtent ();

    public Collection getCandidateCollection ();

    public Class getCandidateClass ();

    public boolean hasSubclasses ();

    /**
     * The whole query as one string.
     */
    public String getQueryString ();

    public String getFilter ();

    public String getOrdering ();

    public String getImports ();

    public String getParameters ();

    public String getVariables ();

    /**
     * When unique, execute returns one result rather than a collection.
     */
    public void setUnique (boolean unique);

    public boolean isUnique ();

    public void setResult (String result);

    public String getResult ();

    public void setResultClass (Class resultClass);

    public Class getResultClass ();

    public void setGrouping (String grouping);

    public String getGrouping ();

    /**
     * Return only the results from the start index (inclusive) to the end
     * index (exclusive).
     */
    public void setRange (long startIndex, long endIndex);

    public long getStartIndex ();

    public long getEndIndex ();

    public void addExtension (String key, Object value);

    public void setExtensions (Map extensions);
}
