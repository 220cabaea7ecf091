/*
 * A concrete data cache built on a kodo CacheMap, whose cache size and soft-reference size can be
 * set before or after configuration. Before endConfiguration the values are kept in fields; after
 * it they go straight to the map. The map it builds reports each removed key back to keyRemoved,
 * so expiration listeners hear of it. As a remote commit listener it removes every added, updated
 * and deleted id named in the event, and it never stores updates to objects that are already
 * cached.
 */
package kodo.datacache;

import java.util.Map;

import kodo.event.RemoteCommitEvent;
import kodo.event.RemoteCommitListener;
import kodo.util.CacheMap;

import serp.util.Localizer;

/**
 * Base class for cache implementations.
 *
 */

public class CacheImpl
        extends AbstractCacheImpl
        implements RemoteCommitListener {
    
    private static final Localizer s_loc = Localizer.forPackage
        (CacheImpl.class);

    /**
     * Becomes true only in endConfiguration. Until then there is no map, and the size setters and
     * getters use the fields below.
     */
    private transient boolean _configured = false;
    private int _initialCacheSize = 1000;
    private int _initialSoftReferenceSize = -1;

    public CacheMap getCacheMap() {
        return (CacheMap) getMap();
    }

    public void setCacheSize(int size) {
        if (_configured)
            getCacheMap().setCacheSize(size);
        else
            _initialCacheSize = size;
    }

    public int getCacheSize() {
        if (_configured)
            return getCacheMap().getCacheSize();
        return _initialCacheSize;
    }

    public void setSoftReferenceSize(int size) {
        if (_configured)
            getCacheMap().setSoftReferenceSize(size);
        else
            _initialSoftReferenceSize = size;
    }

    public int getSoftReferenceSize() {
        if (_configured)
            return getCacheMap().getSoftReferenceSize();
        return _initialSoftReferenceSize;
    }
    
    /**
     * The anonymous subclass sends each removal from the map, expired or not, to the inherited
     * keyRemoved.
     */
    protected Map newMap() {
        CacheMap map = new CacheMap(_initialCacheSize) {
            protected void keyRemoved(Object key, boolean expired) {
                CacheImpl.this.keyRemoved(key, expired);
            }
        };
        return map;
    }

    protected boolean addExistingUpdates() {
        return false;
    }
    
    public boolean pin(Object key) {
        boolean bool = getCacheMap().pin(key);
        if (log.isTraceEnabled()) {
            if (bool)
                log.trace(s_loc.get("cache-pin-hit", key));
            else
                log.trace(s_loc.get("cache-pin-miss", key));
        }
        return bool;
    }

    public boolean unpin(Object key) {
        boolean bool = getCacheMap().unpin(key);
        if (log.isTraceEnabled()) {
            if (bool)
                log.trace(s_loc.get("cache-unpin-hit", key));
            else
                log.trace(s_loc.get("cache-unpin-miss", key));
        }
        return bool;
    }

    /**
     * Clears the map directly and traces the cache name instead of the inherited message.
     */
    public void clear() {
        getCacheMap().clear();
        if (log.isTraceEnabled())
            log.trace(s_loc.get("cache-impl-clear", getName()));
    }

    public void close() {
        if (getMap() == null)
            return;
    }

    /**
     * The order matters: super builds the map, then the flag switches the setters over to it, and
     * then the stored soft-reference size, -1 unless set, is applied to the new map.
     */
    public void endConfiguration() {
        super.endConfiguration();
        _configured = true;
        getCacheMap().setSoftReferenceSize(_initialSoftReferenceSize);
    }

    
    /**
     * Returns early before endConfiguration, when no map exists yet.
     */
    public void afterCommit(RemoteCommitEvent evt) {
        if (getMap() == null)
            return;
        this.removeAll(evt.getAddedObjectIds());
        this.removeAll(evt.getUpdatedObjectIds());
        this.removeAll(evt.getDeletedObjectIds());
    }

}
