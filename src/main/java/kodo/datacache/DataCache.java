package kodo.datacache;

import java.util.BitSet;
import java.util.Collection;

import kodo.runtime.PCData;

/**
 * A cache of the data of persistent instances by object id, shared by the
 * persistence managers of a factory.
 */
public interface DataCache
{
    /**
     * The name of this cache; classes name the cache they use.
     */
    public String getName ();

    /**
     * AbstractDataCache names itself "default" if no name is set by the end of configuration.
     */
    public void setName (String name);

    /**
     * The cached data of the given oid, or null.
     */
    public PCData get (Object oid);

    /**
     * Cache the given data; return the data it replaced, or null.
     */
    public PCData put (PCData data);

    /**
     * Drop the data of the given oid; return it, or null.
     */
    public PCData remove (Object oid);

    /**
     * Drop the data of each given oid, as remove does for one.
     */
    public void removeAll (Collection oids);

    public void clear ();

    /**
     * Whether data of the oid is cached and, in AbstractDataCache, not timed out.
     */
    public boolean containsKey (Object oid);

    /**
     * The positions of the given oids that are in this cache.
     */
    public BitSet containsAll (Collection oids);

    /**
     * Apply the changes of a transaction: drop the deleted oids, then
     * cache the data of new instances and of changed ones, whether they
     * were cached before or not.
     */
    public void batchUpdate (Collection additions, Collection newUpdates,
        Collection existingUpdates, Collection deletes);

    /**
     * Listen for the removal and expiration of entries.
     */
    public void registerListener (ExpirationListener listen);

    public boolean removeListener (ExpirationListener listen);

    /**
     * Free the resources of this cache.
     */
    public void close ();
}
