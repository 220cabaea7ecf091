package kodo.meta;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.util.GeneralException;

import serp.util.Localizer;

/**
 * <p>The <code>QueryMetaDataRepository</code> manages all named queries
 * for a configuration.</p>
 *
 */
public class QueryMetaDataRepository
{
    private final static Localizer _loc = Localizer.forPackage
        (QueryMetaDataRepository.class);

    /**
     * Joins class name and query name, so "a.B" with "q" gives the key "a.B$$q".
     */
    private static final String KEY_SEP = "$$";


    private final Map _metas;
    private final JDOConfiguration _conf;
    private QueryMetaDataParser _parser = null;

    public QueryMetaDataRepository (JDOConfiguration conf)
    {
        _conf = conf;
	// Single reads and writes are synchronized; iteration still has to lock the map itself.
	_metas = Collections.synchronizedMap (new HashMap ());
    }

    /**
     * Return the configuration in use for this repository.
     */
    public JDOConfiguration getConfiguration ()
    {
	return _conf;
    }

    /**
     * Return the metadata parser, creating it if needed.
     */
    public synchronized QueryMetaDataParser getParser ()
    {
        if (_parser == null)
        {
            _parser = new QueryMetaDataParser (_conf);
	    // The parser puts its results into this repository, so the two must point at each other.
	    _parser.setRepository (this);
	}
        return _parser;
    }

    /**
     * Set the metadata parser.
     */
    public synchronized void setParser (QueryMetaDataParser parser)
    {
        // The old parser is unlinked so it no longer adds results here.
        if (_parser != null)
	    _parser.setRepository (null);
	if (parser != null)
	    parser.setRepository (this);
        _parser = parser;
    }
    
    /**
     * Return the metadata for the given named query.
     * 
     * @param pmLoader the class loader of the persistence manager
     * using this metadata; used for resolving classes
     * @param mustExist throw exception if the data is not found;
     * otherwise, return null
     */
    public QueryMetaData getMetaData (Class cls, String name,
        ClassLoader pmLoader, boolean mustExist)
    {
        QueryMetaData meta = getMetaDataInternal (cls, name, pmLoader);
        if (meta == null && mustExist)
            throw new MetaDataNotFoundException (_loc.get ("no-named-query",
                cls, name));

        return meta;
    }

    private QueryMetaData getMetaDataInternal (Class cls, String name,
        ClassLoader pmLoader)
    {
        // A null name never matches and never starts a parse.
        if (name == null)
            return null;

        Object key = getKey (cls, name);
        QueryMetaData meta = (QueryMetaData) _metas.get (key);
        if (meta != null) 
	    return meta;

        ClassLoader loader = _conf.getClassResolverInstance ()
            .getClassLoader (cls, pmLoader);
        try
        {
	    QueryMetaDataParser parser = getParser ();
	    // The parser holds per-parse state such as the class loader, so one parse runs at a time.
	    synchronized (parser)
	    {
		parser.setClassLoader (loader);
		// Parsing the class's query resources fills the map through finish, so the map is read
		// again afterwards.
		parser.parse (cls);
	    }
        }
        catch (IOException ioe)
        {
            throw new GeneralException (ioe.toString (), ioe);
        }

	return (QueryMetaData) _metas.get (key);
    }

    /**
     * Return all named queries.
     */
    public QueryMetaData[] getMetaDatas ()
    {
	synchronized (_metas)
	{
	    return (QueryMetaData[]) _metas.values ().toArray 
                (new QueryMetaData[_metas.size ()]);
	}
    }

    /**
     * Return true if the given named query has metadata.
     */
    public boolean hasMetaData (Class cls, String name)
    {
	return _metas.get (getKey (cls, name)) != null;
    }

    /**
     * Return true if the given named query has metadata.
     */
    public boolean hasMetaData (String cls, String name)
    {
	return _metas.get (getKey (cls, name)) != null;
    }

    /**
     * Track the given metadata. If a metadata with the same name is
     * already being tracked, it will be replaced by the given one.
     */
    public void addMetaData (QueryMetaData meta)
    {
	if (meta == null)
	    return;

	meta.setRepository (this);
	_metas.put (getKey (meta), meta);
    }

    /**
     * Remove the given metadata from tracking.
     * 
     * @return true if the given metadata was being tracked,
     * false otherwise
     */
    public boolean removeMetaData (QueryMetaData meta)
    {
        if (meta == null)
            return false;

	// Removal counts only when the stored entry is this very instance; a different object under
	// the same key is still removed but false is returned.
	if (_metas.remove (getKey (meta)) != meta)
	    return false;

	meta.setRepository (null);
        return true;
    }

    /**
     * Remove the given metadata from tracking.
     */
    public boolean removeMetaData (Class cls, String name)
    {
        String clsName = (cls == null) ? null : cls.getName ();
        return removeMetaData (clsName, name);
    }

    /**
     * Remove the given metadata from tracking.
     */
    public boolean removeMetaData (String cls, String name)
    {
	if (name == null)
	    return false;

	QueryMetaData meta = (QueryMetaData) _metas.remove (getKey (cls, name));
	if (meta == null)
	    return false;

	meta.setRepository (null);
        return true;
    }

    /**
     * Clear all the metadatas from this repository.
     */
    public void clear ()
    {
	synchronized (_metas)
	{
	    QueryMetaData meta;
	    for (Iterator itr = _metas.values ().iterator (); itr.hasNext ();)
	    {
		meta = (QueryMetaData) itr.next ();
		if (meta != null)
		    meta.setRepository (null);
	    }
	    _metas.clear ();
	}
	// The parser is cleared too so it does not keep state from earlier parses.
	if (_parser != null)
	    _parser.clear ();
    }

    private static String getKey (QueryMetaData meta)
    {
	if (meta == null) return null;
	return getKey (meta.getCandidateClassName (), meta.getName ());
    }

    private static String getKey (Class cls, String name)
    {
	String clsName = (cls == null) ? null : cls.getName ();
	return getKey (clsName, name);
    }

    private static String getKey (String cls, String name)
    {
	// A null class gives the bare name as key, so class-less queries share one namespace.
	if (cls == null)
	    return name;

	return new StringBuffer ()
	    .append (cls).append (KEY_SEP).append (name).toString ();
    }
}
