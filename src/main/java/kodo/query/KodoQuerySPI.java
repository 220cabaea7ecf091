package kodo.query;

import org.apache.commons.collections.map.LinkedMap;

import java.util.Map;

import kodo.meta.ClassMetaData;

/**
 * SPI interface for Kodo query instances.
 *
 */
public interface KodoQuerySPI
    extends KodoQuery
{
    /**
     * Set the query implementation; may be query string or a 
     * query snapshot.
     */
    public void setQuery(Object query);

    /**
     * Whether the query instance prefers to be compiled from a string.
     * This may be required, for example, if the representation of the
     * compiled query depends on vendor-specific features.
     */
    public boolean isQueryStringPreferred();

    /**
     * Whether this query is an aggregate query.
     */
    public boolean isAggregate();

    /**
     * Returns the meta datas for the access path. This is a standard way
     * of determining which fields and/or classes require instance loading to
     * execute the query and which don't. Query values containing any field
     * managed by the datastore in an instance can be evaluated by loading
     * instances only of the persistence-capable types/supertypes of each
     * of these meta datas.
     */
    public ClassMetaData[] getAccessPathMetaDatas();

    /**
     * Return all packages configured for use in the query.
     */
    public String[] getImportPackages();

    /**
     * Return the parameter types in positional order based
     * upon the filter declaration.
     * The keys are the names of the declared parameters (or the
     * numerical index if undeclared).  The values are their respective
     * types.
     */
    public LinkedMap getParameterTypes();

    /**
     * Return the variable types based upon the filter declaration.
     * The keys are the names of the declared variables.
     * The values are their respective types.
     */
    public Map getVariableTypes();

    /**
     * Return the ordering clauses from the query.
     */
    public String[] getOrderingClauses();

    /**
     * Return whether ascending or descending for the respective ordering
     * clauses.
     */
    public boolean[] getAscending();

    /**
     * Return the result clauses from the query.
     */
    public String[] getResultClauses();

    /**
     * Return the java types for each of the result values.
     */
    public Class[] getResultTypes();

    /**
     * Return the aliases for the position parameters.
     */
    public String[] getAliases();

    /**
     * Return a single alias to the position parameters.
     */
    public String getAlias();

    /**
     * Return the flag for distinctness.
     */
    public boolean isDistinct();

    /**
     * Return the grouping clauses from the query.
     */
    public String[] getGroupingClauses();

    /**
     * Return the having clause from the query.
     */
    public String getHaving();

    /**
     * Close any resources used by this query.
     */
    public void closeResources();

    /**
     * Take a write lock on this query, preventing the query from being
     * executed until the lock is freed.
     */
    public void lock();

    /**
     * Unlock the query.
     */
    public void unlock();

    /**
     * Set a provider for custom {@link ResultPacker} instances.
     */
    public void setResultPackerProvider(ResultPackerProvider provider);

    /**
     * Return the {@link ResultPackerProvider} that will provide custom
     * {@link ResultPacker} instances.
     */
    public ResultPackerProvider getResultPackerProvider();
}
