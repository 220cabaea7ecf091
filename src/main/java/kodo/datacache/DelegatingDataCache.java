package kodo.datacache;

import java.util.BitSet;
import java.util.Collection;

import kodo.runtime.PCData;

/**
 * A data cache that hands every call to another; subclasses change single
 * calls.
 */
public class DelegatingDataCache
    implements DataCache
{
    /**
     * Every call goes to this cache. Close closes it too.
     */
    private final DataCache _cache;

    public DelegatingDataCache (DataCache cache)
    {
        _cache = cache;
    }

    /**
     * Lets callers reach the wrapped cache through a chain of wrappers.
     */
    public DataCache getDelegate ()
    {
        return _cache;
    }

    public String getName ()
    {
        return _cache.getName ();
    }

    public void setName (String name)
    {
        _cache.setName (name);
    }

    public PCData get (Object oid)
    {
        return _cache.get (oid);
    }

    public PCData put (PCData data)
    {
        return _cache.put (data);
    }

    public PCData remove (Object oid)
    {
        return _cache.remove (oid);
    }

    public void removeAll (Collection oids)
    {
        _cache.removeAll (oids);
    }

    public void clear ()
    {
        _cache.clear ();
    }

    public boolean containsKey (Object oid)
    {
        return _cache.containsKey (oid);
    }

    public BitSet containsAll (Collection oids)
    {
        return _cache.containsAll (oids);
    }

    public void batchUpdate (Collection additions, Collection newUpdates,
        Collection existingUpdates, Collection deletes)
    {
        _cache.batchUpdate (additions, newUpdates, existingUpdates, deletes);
    }

    public void registerListener (ExpirationListener listen)
    {
        _cache.registerListener (listen);
    }

    public boolean removeListener (ExpirationListener listen)
    {
        return _cache.removeListener (listen);
    }

    public void close ()
    {
        _cache.close ();
    }
}
