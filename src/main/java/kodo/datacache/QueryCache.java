package kodo.datacache;

import java.util.Collection;
import java.util.List;

/**
 * A cache of query results by {@link QueryKey}. Results are dropped when
 * instances of the classes the query reads change.
 */
public interface QueryCache
{
    /**
     * The cached result of the given key, or null.
     */
    public List get (QueryKey qk);

    /**
     * Cache a result; return the result it replaced, or null.
     */
    public List put (QueryKey qk, List oids);

    public List remove (QueryKey qk);

    public void clear ();

    /**
     * Keep the result of the key cached until unpinned.
     */
    public boolean pin (QueryKey qk);

    /**
     * Undoes pin for the key.
     */
    public boolean unpin (QueryKey qk);

    public void close ();

    /**
     * notifyChangedClasses reaches these listeners.
     */
    public void registerListener (ClassChangeListener listen);

    public void removeListener (ClassChangeListener listen);

    /**
     * Tell the class change listeners that the given classes changed.
     */
    public void notifyChangedClasses (Collection classes);

    /**
     * The listener that drops results when data cache entries expire.
     */
    public QueryKeyExpirationListener getExpirationListener ();

    /**
     * Listen for the removal of results.
     */
    public void addExpirationListener (ExpirationListener listen);

    /**
     * Undoes addExpirationListener.
     */
    public void removeExpirationListener (ExpirationListener listen);
}
