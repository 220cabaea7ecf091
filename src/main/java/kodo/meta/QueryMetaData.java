/*
 * Holds the settings of one named query, identified by candidate class name and query name, and
 * copies them between itself and a KodoQuery. setFrom reads a live query into the fields, taking
 * either its whole query string or its separate parts. setInto writes back only the fields that
 * were given and leaves the query's own defaults for the rest. The fields stay mutable so a parser
 * can build an instance piece by piece, and the repository that stores it links itself in through
 * setRepository.
 */
package kodo.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;

import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;

/**
 *  Represents the metadata of a named query.
 *
 */
public class QueryMetaData
    implements SourceTracker
{
    /**
     * QueryMetaDataRepository sets this when the instance is added and clears it to null when the
     * instance is removed or the repository is cleared.
     */
    private QueryMetaDataRepository _repos;
    private File _file;
    private final String _name;
    private String _class;
    private String _query;
    private String _filter;
    private String _language;
    private String _ordering;
    private String _imports;
    private String _parameters;
    private String _variables;
    /**
     * Boxed so that null means not specified, in which case setInto leaves the query's own setting
     * untouched; _unique works the same way.
     */
    private Boolean _ignoreCache;
    private boolean _subclasses = true;
    private long _startIdx = 0L;
    /**
     * Start 0 and end Long.MAX_VALUE together mean no range, and setInto calls setRange only when
     * either one differs.
     */
    private long _endIdx = Long.MAX_VALUE;
    private Class _resultClass;
    private String _result;
    private String _grouping;
    private Boolean _unique;

    public QueryMetaData (String cls, String name)
    {
        _class = cls;
        _name = name;
    }
    
    public QueryMetaData (String name, KodoQuery q)
    {
        _name = name;
        // The candidate class name is taken from the query here; if the query has no candidate
        // class, it stays null.
        setFrom (q);
    }

    public String getName ()
    {
	return _name;
    }
    
    public String getCandidateClassName ()
    {
        return _class;
    }
    
    public QueryMetaDataRepository getRepository ()
    {
        return _repos;
    }
    
    public void setRepository (QueryMetaDataRepository repos)
    {
        _repos = repos;
    }
    
    public String getLanguage ()
    {
        return _language;
    }
    
    public void setLanguage (String language)
    {
        _language = language;
    }
    
    public Boolean getIgnoreCache ()
    {
	return _ignoreCache;
    }
    
    public void setIgnoreCache (boolean ignore)
    {
	_ignoreCache = (ignore) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public boolean getIncludeSubclasses ()
    {
        return _subclasses;
    }
    
    public void setIncludeSubclasses (boolean include)
    {
        _subclasses = include;
    }

    public String getQueryString ()
    {
	return _query;
    }

    public void setQueryString (String query)
    {
	_query = query;
    }

    public String getFilter ()
    {
	return _filter;
    }

    public void setFilter (String filter)
    {
	_filter = filter;
    }
    
    public String getOrdering ()
    {
	return _ordering;
    }

    public void setOrdering (String ordering)
    {
	_ordering = ordering;
    }
    
    public void setRange (long start, long end)
    {
	_startIdx = start;
	_endIdx = end;
    }
    
    public long getStartIndex ()
    {
	return _startIdx;
    }

    public long getEndIndex ()
    {
	return _endIdx;
    }
    
    public String getImports ()
    {
	return _imports;
    }

    public void setImports (String imports)
    {
	_imports = imports;
    }
    
    public String getParameters ()
    {
	return _parameters;
    }

    public void setParameters (String parameters)
    {
	_parameters = parameters;
    }
    
    public String getVariables ()
    {
	return _variables;
    }

    public void setVariables (String variables)
    {
	_variables = variables;
    }
    
    public String getResult ()
    {
	return _result;
    }

    public void setResult (String result)
    {
	_result = result;
    }
    
    public Boolean getUnique ()
    {
	return _unique;
    }

    public void setUnique (boolean unique)
    {
	_unique = (unique) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public String getGrouping ()
    {
	return _grouping;
    }

    public void setGrouping (String grouping)
    {
	_grouping = grouping;
    }
    
    public Class getResultClass ()
    {
	return _resultClass;
    }

    public void setResultClass (Class cls)
    {
	_resultClass = cls;
    }
    
    /**
     * Set the values represented by this meta-data into the given query.
     */
    public void setInto (KodoQuery query)
    {
	// Each string is copied only when it is non-null and non-empty, so an empty value never
	// replaces what the query already holds. The range is applied only when it differs from 0 to
	// Long.MAX_VALUE: for example, 0 to 10 is set, but 0 to Long.MAX_VALUE is skipped.
	if (_ignoreCache != null)
	    query.setIgnoreCache (_ignoreCache.booleanValue ());
	if (_query != null && _query.length () > 0)
	    ((KodoQuerySPI) query).setQuery (_query);
	if (_filter != null && _filter.length () > 0)
	    query.setFilter (_filter);
	if (_imports != null && _imports.length () > 0)
	    query.declareImports (_imports);
	if (_parameters != null && _parameters.length () > 0)
	    query.declareParameters (_parameters);
	if (_variables != null && _variables.length () > 0)
	    query.declareVariables (_variables);

	if (_ordering != null && _ordering.length () > 0)
	    query.setOrdering (_ordering);
	if (_startIdx != 0L || _endIdx != Long.MAX_VALUE)
	    query.setRange (_startIdx, _endIdx);

	if (_result != null && _result.length () > 0)
	    query.setResult (_result);
	if (_resultClass != null)
	    query.setResultClass (_resultClass);
	if (_grouping != null && _grouping.length () > 0)
	    query.setGrouping (_grouping);
	if (_unique != null)
	    query.setUnique (_unique.booleanValue ());
    }
    
    /**
     * Set the values represented by this meta-data from the given query.
     */
    public void setFrom (KodoQuery query)
    {
        if (query.getCandidateClass () != null)
            _class = query.getCandidateClass ().getName ();
	_language = query.getLanguage ();
	_ignoreCache = null;
	// When the query prefers its string form, only that string is copied, and the separate filter,
	// declaration, ordering, range and result fields keep their previous values.
	if (((KodoQuerySPI) query).isQueryStringPreferred ())
	    _query = query.getQueryString ();
	else
	{
	    _filter = query.getFilter ();
	    _imports = query.getImports ();
	    _parameters = query.getParameters ();
	    _variables = query.getVariables ();
	    _ordering = query.getOrdering ();
	    _startIdx = query.getStartIndex ();
	    _endIdx = query.getEndIndex ();
	    _result = query.getResult ();
	    _resultClass = query.getResultClass ();
	    _grouping = query.getGrouping ();
            KodoQuerySPI spi = (KodoQuerySPI) query;
	    // def is the uniqueness the query has by default, which is true for an aggregate query
	    // without grouping. _unique is recorded only when isUnique differs from it. For example, a
	    // unique aggregate with no grouping leaves _unique as it was, while a non-unique one
	    // records FALSE.
	    boolean def = ((KodoQuery) spi).getGrouping () == null
		&& spi.isAggregate ();
	    if (query.isUnique () != def)
		_unique = (query.isUnique ()) ? Boolean.TRUE : Boolean.FALSE;
	}
    }

    public File getSourceFile ()
    {
	return _file;
    }

    public String getTrackedResourceName ()
    {
	// Builds "class:name", so candidate com.x.A and name byAge give com.x.A:byAge; a null class
	// name is appended as the text null.
	return new StringBuffer ()
	    .append (getCandidateClassName ())
	    .append (":")
	    .append (getName ())
	    .toString ();
    }

    public void setSourceFile (File file)
    {
	_file = file;
    }
}
