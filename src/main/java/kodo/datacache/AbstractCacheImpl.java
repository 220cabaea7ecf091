/*
 * Keeps the shared logic of a data cache that maps object ids to PCData. Subclasses supply the
 * backing map through newMap, and through addExistingUpdates they decide whether updates to
 * objects already cached are stored. setConfiguration must run first, because it sets the log and
 * the expiration event manager that get, put and keyRemoved use. endConfiguration then builds the
 * map, so any cache operation before it finds no map. While recording is on, get counts hits and
 * misses into plain counters and into two bucket statistics, and keyRemoved passes removals from
 * the map on to registered expiration listeners.
 */
package kodo.datacache;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;
import com.belridex.manage.BucketStatistic;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.runtime.PCData;

import serp.util.Localizer;

/**
 * Abstract helper class for {@link DataCache} implementations.
 *
 */

public abstract class AbstractCacheImpl
    implements DataCache, Configurable {
    
    /**
     * Turns message keys such as "cache-hit" into log text for this package.
     */
    private static final Localizer s_loc = Localizer.forPackage
        (AbstractCacheImpl.class);

    /**
     * Maps object id to PCData. It is null until endConfiguration calls newMap, and close sets it
     * back to null.
     */
    protected Map cache;
    
    protected JDOConfiguration conf;
    protected Log log;

    public Map getMap() {
        return cache;
    }

    /**
     * Called once, by endConfiguration; the map it returns becomes cache.
     */
    protected abstract Map newMap();

    /**
     * Called by subclass cache maps when a key is removed; notifies any
     * registered expiration listeners.
     */
    protected void keyRemoved(Object key, boolean expired) {
        // Builds no ExpirationEvent when nobody listens. This needs _eventManager, which
        // setConfiguration creates.
        if (_eventManager.hasListeners()) {
            _eventManager.fireEvent(new ExpirationEvent(this, key, expired));
        }
    }

    /**
     * When this returns false, batchUpdate skips existingUpdates and updateValue does nothing, so
     * cached objects keep their old data unless put directly.
     */
    protected abstract boolean addExistingUpdates();

    /**
     * Deletes are applied before the puts, so an id found in both deletes and additions ends up
     * cached with the new data. Keys are taken from each PCData's object id, and a later put
     * replaces an earlier one with the same id.
     */
    public void batchUpdate(Collection additions, Collection newUpdates, 
        Collection existingUpdates, Collection deletes) {
        // purge deleted
        Iterator iter = deletes.iterator();
        while (iter.hasNext())
            cache.remove(iter.next());

        // put all changed and added values
        iter = additions.iterator();
        PCData data;
        while (iter.hasNext()) {
            data = (PCData) iter.next();
            cache.put(data.getObjectId(), data);
        }

        iter = newUpdates.iterator();
        while (iter.hasNext()) {
            data = (PCData) iter.next();
            cache.put(data.getObjectId(), data);
        }
        
        // existingUpdates are stored only when the subclass asks for it; additions and newUpdates
        // are always stored.
        if (addExistingUpdates()) {
            iter = existingUpdates.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                cache.put(data.getObjectId(), data);
            }
        }

        // The id lists are built only when tracing, by walking each collection a second time. Ids
        // from existingUpdates are logged even when they were not stored.
        if (log.isTraceEnabled()) {
            Collection addIds = new LinkedList();
            Collection newUpdateIds = new LinkedList();
            Collection existingUpdateIds = new LinkedList();

            iter = additions.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                addIds.add(data.getObjectId());
            }

            iter = newUpdates.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                newUpdateIds.add(data.getObjectId());
            }
            iter = existingUpdates.iterator();
            while (iter.hasNext()) {
                data = (PCData) iter.next();
                existingUpdateIds.add(data.getObjectId());
            }

            log.trace(s_loc.get("cache-batch-update", new Object[]{addIds, 
                    newUpdateIds, existingUpdateIds, deletes}));
        }
    }

    /**
     * Returns null on a miss. A key that is present but mapped to null also counts as a miss.
     */
    public PCData get(Object key) {
        PCData o = (PCData) cache.get(key);
        if (log.isTraceEnabled()) {
            if (o == null)
                log.trace(s_loc.get("cache-miss", key));
            else
                log.trace(s_loc.get("cache-hit", key));
        }
        // The int counters keep growing while recording is on, and each bucket statistic is given
        // the running total.
        if (_recordCacheStatistics)
        {
			if (o == null)
			{
                _misses++;
                _numMisses.setValue(_misses);
			}
            else
			{
                _hits++;
                _numHits.setValue(_hits);
			}
        }
        return o;
    }

    public PCData put(PCData data) {
        // Returns the PCData the map held before under the same id, or null if there was none.
        PCData o = (PCData) cache.put(data.getObjectId(), data);
        if (log.isTraceEnabled()) {
            log.trace(s_loc.get("cache-put", data.getObjectId()));
        }
        return o;
    }

    /**
     * Only stores data when addExistingUpdates is true; otherwise the call has no effect.
     */
    public void updateValue(PCData data) {
        if (addExistingUpdates()) {
            cache.put(data.getObjectId(), data);
        }
    }

    public PCData remove(Object key) {
        PCData o = (PCData) cache.remove(key);
        if (log.isTraceEnabled()) {
            if (o == null)
                log.trace(s_loc.get("cache-remove-miss", key));
            else
                log.trace(s_loc.get("cache-remove-hit", key));
        }
        return o;
    }

    /**
     * Goes through remove for each key, so every removal is traced on its own.
     */
    public void removeAll(Collection keys) {
        for (Iterator iter = keys.iterator(); iter.hasNext(); )
            remove(iter.next());
    }

    public void clear() {
        cache.clear();
        if (log.isTraceEnabled()) {
            log.trace(s_loc.get("cache-clear"));
        }
    }

    /**
     * After this the map is gone, and a call that touches it has no map to work on until
     * endConfiguration builds a new one.
     */
    public void close() {
        cache = null;
        if ((_recordCacheStatistics) && (log.isInfoEnabled())) {
            log.info(getCacheStatisticsString());
        }
    }

    public boolean containsKey(Object key) {
        return cache.containsKey(key);
    }

    /**
     * Bit i is set when the i-th key in iteration order is cached. Example: keys [a, b, c] where
     * only b is cached give a set with bit 1 alone.
     */
    public BitSet containsAll(Collection keys) {
        BitSet set = new BitSet(keys.size());
        int i = 0;
        for (Iterator iter = keys.iterator(); iter.hasNext(); i++)
            if (containsKey(iter.next()))
                set.set(i);
        return set;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void registerListener(ExpirationListener listen) {
        _eventManager.registerListener(listen);
    }

    public boolean removeListener(ExpirationListener listen) {
        return _eventManager.removeListener(listen);
    }

    public int getHitCount() {
        return _hits;
    }

    public int getMissCount() {
        return _misses;
    }

    /**
     * Turning recording off sets both counters to zero, while turning it on keeps the current
     * counts.
     */
    public void setRecordCacheStatistics(boolean record) {
        if (!record) {
            _hits = 0;
            _misses = 0;
        }

        _recordCacheStatistics = record;
    }

    public boolean getRecordCacheStatistics() {
        return _recordCacheStatistics;
    }

    /**
     * The ratio is hits over all lookups, for example 3 hits and 1 miss give 0.75. With no lookups
     * it stays 0.0, so there is no division by zero.
     */
    public String getCacheStatisticsString() {
        double ratio = 0.0D;

        if (_hits + _misses > 0)
            ratio = (double) _hits / (_hits + _misses);

        return s_loc.get("cache-stats",
            new Object[]{toString(), _hits + "", _misses
                + "", ratio + ""});
    }

    public String toString() {
        return "[" + super.toString() + ":" + _name + "]";
    }

    /**
     * Any Configuration that is not a JDOConfiguration fails here with a ClassCastException.
     */
    public void setConfiguration(Configuration config) {
        JDOConfiguration conf = (JDOConfiguration)config;
        this.conf = conf;
        this.log = conf.getLog("kodo.DataCache");
        _eventManager = new ExpirationEventManager(conf);
    }

    public void startConfiguration() {
    }

    /**
     * Creates the backing map. If no name was set, the name becomes "default".
     */
    public void endConfiguration() {
        cache = newMap();
        if (_name == null)
            this.setName("default");
    }

    /**
     * Gives hits and then misses; CacheImplMBeanFactory turns each into an MBean.
     */
    public Collection getStatistics()
    {
        // add each statistic that you need to report on to the list.
        ArrayList stats = new ArrayList(2);
        stats.add(_numHits);
        stats.add(_numMisses);
        
        
        return stats;
    }

    public abstract boolean unpin(java.lang.Object p0);
        
    public abstract boolean pin(java.lang.Object p0);

    private boolean _recordCacheStatistics = true;
    private int _hits = 0;
    private int _misses = 0;
    private String _name;
    private ExpirationEventManager _eventManager;

    /**
     * Named statistics fed by get. Their counts are published through getStatistics.
     */
    private BucketStatistic _numHits = new BucketStatistic("cache.hits", "Cache Hits", 
            "Count", 1, BucketStatistic.TYPE_DELTA, 1000L);
    private BucketStatistic _numMisses = new BucketStatistic("cache.misses", "Cache Misses", 
            "Count", 1, BucketStatistic.TYPE_DELTA, 1000L);
}
