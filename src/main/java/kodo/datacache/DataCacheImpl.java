/*
 * Holds cached PCData in a ClassRefCacheMap that is only built in endConfiguration, so the
 * internal get, put, remove, pin, unpin and clear methods need configuration to have finished
 * first. Until then, the size setters only record their values, and endConfiguration applies them
 * to the new map. After that, the setters pass values straight to the map under the instance lock.
 * Keys the map removes are reported back to this cache's keyRemoved.
 */
package kodo.datacache;

import kodo.event.RemoteCommitListener;
import kodo.util.CacheMap;
import kodo.util.UnsupportedOptionException;

import serp.util.Localizer;

/**
 * A DataCache that caches values in a {@link ClassRefCacheMap}.
 */
public class DataCacheImpl
    extends AbstractDataCache
    implements RemoteCommitListener {

    /**
     * The Class object is found by name on first use and kept in dataCacheImplClass; the
     * removeall-byclass message comes from this localizer.
     */
    private static final Localizer s_loc = Localizer.forPackage
        (DataCacheImpl.dataCacheImplClass == null
            ? (DataCacheImpl.dataCacheImplClass =
            classForName ("kodo.datacache.DataCacheImpl"))
            : DataCacheImpl.dataCacheImplClass);

    /**
     * Stays null until endConfiguration; _configured tells the size setters and getters whether to
     * use it or the initial fields.
     */
    private ClassRefCacheMap _cache = null;
    private boolean _configured = false;

    // configurable values -- if not configured by end of configuration
    // pass, we just use the defaults
    private int _initialCacheSize = 1000;
    /**
     * Passed unchanged to the map's setSoftReferenceSize when endConfiguration runs.
     */
    private int _initialSoftReferenceSize = -1;
    private String _evictionTimes = null;

    /**
     * The underlying cache map.
     */
    public CacheMap getCacheMap() {
        return _cache;
    }

    /**
     * Before configuration the value becomes the map's initial size; afterwards it resizes the map
     * under the same lock the internal methods use.
     */
    public void setCacheSize(int size) {
        if (_configured) {
            synchronized (this) {
                _cache.setCacheSize(size);
            }
        } else
            _initialCacheSize = size;
    }

    public int getCacheSize() {
        if (_configured)
            return _cache.getCacheSize();
        return _initialCacheSize;
    }

    public void setSoftReferenceSize(int size) {
        if (_configured) {
            synchronized (this) {
                _cache.setSoftReferenceSize(size);
            }
        } else
            _initialSoftReferenceSize = size;
    }

    public int getSoftReferenceSize() {
        if (_configured)
            return _cache.getSoftReferenceSize();
        return _initialSoftReferenceSize;
    }

    public void setEvictionTimes(String times) {
        _evictionTimes = times;
    }

    public String getEvictionTimes() {
        return _evictionTimes;
    }

    protected synchronized DataCachePCData getInternal(Object key) {
        return (DataCachePCData) _cache.get(key);
    }

    protected synchronized DataCachePCData putInternal(Object key,
        DataCachePCData pc) {
        return (DataCachePCData) _cache.put(key, pc);
    }

    protected synchronized DataCachePCData removeInternal(Object key) {
        return (DataCachePCData) _cache.remove(key);
    }

    /**
     * Drops only entries whose PCData type is exactly cls, found through the map's per-class key
     * sets; a request that includes subclasses throws instead.
     */
    public void removeAllInternal(Class cls, boolean subclasses) {
        if (subclasses)
            throw new UnsupportedOptionException(s_loc.get("removeall-byclass"));

        _cache.removeAll(cls);
    }

    protected synchronized void clearInternal() {
        _cache.clear();
    }

    protected synchronized boolean pinInternal(Object key) {
        return _cache.pin(key);
    }

    protected synchronized boolean unpinInternal(Object key) {
        return _cache.unpin(key);
    }

    public void endConfiguration() {
        super.endConfiguration();
        // The anonymous subclass forwards each key removal, with its expired flag, to this cache's
        // keyRemoved.
        _cache = new ClassRefCacheMap(_initialCacheSize) {
            protected void keyRemoved(Object key, boolean expired) {
                DataCacheImpl.this.keyRemoved(key, expired);
            }
        };
        synchronized (this) {
            _cache.setSoftReferenceSize(_initialSoftReferenceSize);
        }
        // Set last, so the setters switch to the map only once it exists.
        _configured = true;
    }

    /**
     * Class.forName wrapper.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // The checked exception is turned into an Error, so the static field initializer needs
            // no try block.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class dataCacheImplClass;
}
