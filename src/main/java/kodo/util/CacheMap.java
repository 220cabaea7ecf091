package kodo.util;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.FilterIterator;
import org.apache.commons.collections.iterators.IteratorChain;
import com.belridex.manage.BucketStatistic;
import com.belridex.util.MutableMaxSizeLRUMap;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import serp.util.Localizer;
import serp.util.ReferenceMap;

/**
 * A pinnable map with customizable cache size that uses
 * {@link MutableMaxSizeLRUMap} as its backing cache map, and
 * <code>SoftReferences</code> for its second cache level.
 * Cache sizes can also be infinite. Note that pinned entries are kept
 * as <code>HardReferences</code> at all times.
 */
public class CacheMap implements Map {

    private static Localizer s_loc = Localizer.forPackage(CacheMap.class);
    
    /**
     * Holds entries evicted from the LRU map; values are soft references, so the garbage collector
     * may clear them and expiredValueForKey then reports the key.
     */
    protected final ReferenceMap _softMap; 
    protected final MutableMaxSizeLRUMap _lruMap;
    /**
     * Created lazily on the first pin. A key may map to null here, which marks it pinned while it
     * has no value in the map.
     */
    protected HashMap _pinnedMap;

    /**
     * -1 means the soft level is unbounded, 0 means evicted entries are dropped at once, and a
     * positive value caps how many entries the soft map holds.
     */
    int _softMaxSize = -1;
    /**
     * Counts only pinned keys with a non-null value, so size() does not count keys pinned while
     * absent.
     */
    private int _pinnedSize = 0;

    private BucketStatistic _pinnedStat =
            new BucketStatistic (s_loc.get ("cachemap.stat.pinned"),
            s_loc.get ("cachemap.stat.pinned.desc"),
            s_loc.get ("cachemap.stat.pinned.ordinate"),
            1, BucketStatistic.TYPE_LAST, 5000);
    BucketStatistic _lruStat =
            new BucketStatistic (s_loc.get ("cachemap.stat.lru"),
            s_loc.get ("cachemap.stat.lru.desc"),
            s_loc.get ("cachemap.stat.lru.ordinate"),
            1, BucketStatistic.TYPE_LAST, 5000);
    BucketStatistic _softStat =
            new BucketStatistic (s_loc.get ("cachemap.stat.soft"),
            s_loc.get ("cachemap.stat.soft.desc"),
            s_loc.get ("cachemap.stat.soft.ordinate"),
            1, BucketStatistic.TYPE_LAST, 5000);

    /**
     * Fixed order of pinned, LRU, soft; the list is built once and getStatistics returns this same
     * instance.
     */
    private final Collection _stats =
        Arrays.asList (new Object[]{ _pinnedStat, _lruStat, _softStat });

    /**
     * Default constructor. Uses a cache size of 1000 objects
     * (which can be changed with {@link #setCacheSize}).
     * Any objects dropped by the cache map will still be accessible
     * according to the rules specified by <code>SoftReference</code>;
     * the size of this second level cache can be limited with
     * {@link #setSoftReferenceSize}.
     */
    public CacheMap() {
        this(1000, .75f, 1000);
    }

    /**
     * Use the given cache size.
     */
    public CacheMap(int size) {
        this(size, .75f, size);
    }

    /**
     * Use the given default capacity for the underlying hashtable.
     *
     * @param size the cache size
     * @param load the load factor
     */
    public CacheMap(int size, float load) {
        this(size, load, size);
    }

    /**
     * Constructor to use this object as a simple pinnable map.
     * If the maximum size is 0, then only pinned objects
     * will be accessible in the map. A negative <code>size</code>
     * is replaced by 1000.
     *
     * @param size the LRU cache size
     * @param load the load factor
     * @param max the max map size at all times (-1 for no max)
     */
    public CacheMap(int size, float load, int max) {
        // The size also sets the initial capacity of the soft map's HashMap, so a negative value
        // cannot be passed on.
        if (size < 0)
            size = 1000;
        _lruMap = new MutableMaxSizeLRUMap (size) {
            protected void processRemovedLRU(Object key, Object value) {
                // The entry has left the hard-reference level whether it is then dropped or
                // demoted to a soft reference.
                CacheMap.this.entryRemoved(key, value);
                // This will clean up cleared references, but only
                // if _softMaxSize isn't already set to zero...
                if (CacheMap.this._softMaxSize > 0) {
                    CacheMap.this._softMap.removeExpired ();
                }
                // With a 0 cap the evicted entry is always dropped. With a cap of 3 and 3 live
                // soft entries it is also dropped, rather than displacing an older soft entry.
                if (CacheMap.this._softMaxSize >= 0 && CacheMap.this._softMap.size () >= CacheMap.this._softMaxSize) {
                    CacheMap.this.keyRemoved(key, true);
                } else {
                    CacheMap.this._softMap.put(key, value);
                    _softStat.increment (1);
                    CacheMap.this.entryWeakRefAdded(key, value);
                }
                // Runs on both paths, since the entry left the LRU level either way.
                _lruStat.decrement (1);
            }
        };
        // Integer.MAX_VALUE stands for "no limit" in the LRU map; getCacheSize maps it back to -1.
        _lruMap.setMaxSize (max < 0 ? Integer.MAX_VALUE : max);

        // key and value reference types as given by ReferenceMap
        _softMap =
            new ReferenceMap (0, 1,
                new HashMap(size, load)) {
                protected void expiredValueForKey(Object key) {
                    // Reported as expired, because the garbage collector cleared the reference
                    // rather than a caller removing the key.
                    CacheMap.this.keyRemoved(key, true);
                    _softStat.decrement (1);
                }
            };
        _pinnedStat.setValue (0);
        _pinnedStat.setDrawStyle (2);
        _lruStat.setValue (0);
        _lruStat.setDrawStyle (2);
        _softStat.setValue (0);
        _softStat.setDrawStyle (2);
    }

    /**
     * Resize the object cache.
     */
    public synchronized void setCacheSize(int size) {
        // Any negative size means unbounded, matching the -1 that getCacheSize returns.
        if (size >= 0)
            _lruMap.setMaxSize(size);
        else
            _lruMap.setMaxSize(Integer.MAX_VALUE);
    }

    /**
     * Return the size of the object cache.
     */
    public int getCacheSize() {
        int max = _lruMap.maxSize();
        return (max == Integer.MAX_VALUE) ? -1 : max;
    }

    /**
     * Set the soft reference cache size.
     */
    public synchronized void setSoftReferenceSize(int size) {
        // When shrinking, the existing excess is trimmed now; eviction only enforces the cap on
        // later inserts. A negative size (unbounded) never trims.
        if (_softMap.size() > size) {
            if (size == 0) {
                for (Iterator itr = _softMap.keySet().iterator();
                    itr.hasNext();)
                    keyRemoved(itr.next(), true);
                _softMap.clear();
                _softStat.setValue (0);
            } else if (size > 0) {
                // Removes keys in the soft map's iteration order until it is at the cap. For
                // example, 10 entries with size 4 removes 6 keys.
                for (Iterator itr = _softMap.keySet().iterator();
                    _softMap.size() > size && itr.hasNext();) {
                    keyRemoved(itr.next(), true);
                    itr.remove();
                }
                _softStat.setValue (_softMap.size ());
            }
        }
        _softMaxSize = size;
    }

    /**
     * Return the soft reference cache size.
     */
    public int getSoftReferenceSize() {
        return _softMaxSize;
    }

    /**
     * Return an unmodifiable set of pinned keys.
     */
    public Set getPinnedKeys() {
        if (_pinnedMap == null)
            return Collections.EMPTY_SET;
        return Collections.unmodifiableSet(_pinnedMap.keySet());
    }

    /**
     * Pin a key to memory.
     *
     * @return true if the key is in the map, false otherwise
     */
    public synchronized boolean pin(Object key) {
        // On the first pin there can be no existing entry, so the containsKey check is skipped.
        if (_pinnedMap == null) {
            _pinnedMap = new HashMap();
        } else if (_pinnedMap.containsKey(key))
            return (_pinnedMap.get(key) != null);

        Object val = _lruMap.remove(key);
        if (val != null )
            _lruStat.decrement (1);
        else {
            val = _softMap.remove(key);
            if (val != null )
                _softStat.decrement (1);
        }
        // A null value still records the pin, so a later put of this key goes to the pinned map
        // instead of the LRU map.
        _pinnedMap.put(key, val); // even if null

        if (val != null) {
            // count pinned values as hard references
            entryHardRefAdded(key, val);
            _pinnedStat.increment (1);
            _pinnedSize++;
            return true;
        }
        return false;
    }

    /**
     * Unpin a key from memory.
     *
     * @param key the key to unpin
     * @return true if the key was pinned
     */
    public synchronized boolean unpin(Object key) {
        if (_pinnedMap == null)
            return false;

        Object val = _pinnedMap.remove(key);
        if (val != null) {
            // Goes through put so the LRU limits and hooks apply. If the cache size is 0, the
            // value is not kept.
            put(key, val); // back into cache, if there is room
            _pinnedStat.decrement (1);
            _pinnedSize--;
            return true;
        }
        // A key pinned with a null value is still removed from the pinned set, but false is
        // returned.
        return false;
    }

    /**
     * A key was removed from the cache.
     *
     * @param expired if true, this key was due to the second-level
     * references being cleared
     */
    protected void keyRemoved(Object key, boolean expired) {
    }

    /**
     * Get a value from the map.
     */
    public synchronized Object get(Object key) {
        Object val;
        if (_pinnedMap != null) {
            // A null here cannot tell "not pinned" from "pinned but empty", so the lookup falls
            // through to the other levels.
            val = _pinnedMap.get(key);
            if (val != null) {
                return val;
            }
        }
        val = _lruMap.get(key);
        if (val == null) {
            val = _softMap.get(key);
            if (val != null)
                put(key, val);
        }
        return val;
    }

    /**
     * Put a value into the map.
     */
    public synchronized Object put(Object key, Object value) {
        Object val;
        // A pinned key, even one holding null, always stores into the pinned map, whatever the LRU
        // size.
        if (_pinnedMap != null && _pinnedMap.containsKey(key)) {
            val = _pinnedMap.put(key, value);
            if (val == null) {
                _pinnedStat.increment (1);
                _pinnedSize++;
                entryHardRefAdded(key, value);
            } else {
                entryRemoved(key, val);
                entryHardRefAdded(key, value);
            }
            return val;
        }

        // With a zero cache size only pinned keys can hold values, so the value is discarded.
        if (_lruMap.maxSize() == 0)
            return null;

        val = _lruMap.put(key, value);
        if (val == null) {
            _lruStat.increment (1);
        } else {
            entryRemoved(key, val);
        }

        // Removes any stale soft copy so the key lives in only one level.
        Object softval = _softMap.remove(key);
        if (softval != null) {
            entryRemoved (key, softval);
            _softStat.decrement (1 );
        }

        entryHardRefAdded(key, value);
        return val;
    }

    /**
     * Put all of the elements of the map into the cache.
     */
    public synchronized void putAll(Map map) {
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Remove an object from the map.
     */
    public synchronized Object remove(Object key) {
        Object val;
        if (_pinnedMap != null && _pinnedMap.containsKey(key)) {
            // Puts null rather than removing the key, so the key stays pinned after its value is
            // removed.
            val = _pinnedMap.put(key, null);
            if (val != null) {
                _pinnedStat.decrement (1);
                _pinnedSize--;
                entryRemoved(key, val);
            }
            return val;
        }

        val = _lruMap.remove(key);
        if (val != null) {
            _lruStat.decrement (1);
            entryRemoved(key, val);
        } else {
            val = _softMap.remove(key);
            if (val != null) {
                _softStat.decrement (1);
                entryRemoved(key, val);
            }
        }
        // Only LRU or soft removals notify here; the pinned branch above returns before this
        // point.
        if (val != null)
            keyRemoved(key, false);
        return val;
    }

    /**
     * Remove all objects from the map.
     */
    public synchronized void clear() {
        if (_pinnedMap != null) {
            notifyKeyRemovals(_pinnedMap.entrySet());
            _pinnedMap.clear();
        }
        // Reset outside the null check so the count is zero even when the pinned map was never
        // created.
        _pinnedSize = 0;

        notifyKeyRemovals(_lruMap.entrySet());
        _lruMap.clear();
        notifyKeyRemovals(_softMap.entrySet());
        _softMap.clear();

        _pinnedStat.setValue (0);
        _lruStat.setValue (0);
        _softStat.setValue (0 );
    }

    private void notifyKeyRemovals(Set set) {
        for (Iterator itr = set.iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            // Skips pinned keys that have no value, since nothing was cached for them.
            if (entry.getValue() != null)
                keyRemoved(entry.getKey(), false);
        }
    }

    /**
     * Return the size of the map.
     */
    public synchronized int size() {
        return _pinnedSize + _lruMap.size() + _softMap.size();
    }

    /**
     * Returns true if the map is empty.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns true if the cache map contains the
     * given key.
     */
    public synchronized boolean containsKey(Object key) {
        // Uses get rather than containsKey so keys pinned with no value count as absent.
        return (_pinnedMap != null && _pinnedMap.get(key) != null)
            || _lruMap.containsKey(key)
            || _softMap.containsKey(key);
    }

    /**
     * Returns true if the cache map contains the
     * given value.
     */
    public synchronized boolean containsValue(Object val) {
        return (_pinnedMap != null && _pinnedMap.containsValue(val))
            || _lruMap.containsValue(val)
            || _softMap.containsValue(val);
    }

    /**
     * View of this map's keys.
     */
    public Set keySet() {
        return new KeySet(this);
    }

    /**
     * View of this map's values.
     */
    public Collection values() {
        return new ValueCollection(this);
    }

    /**
     * View of this map's entries.
     */
    public Set entrySet() {
        return new EntrySet(this);
    }

    /**
     * A key and its value were dereferenced.
     */
    protected void entryRemoved(Object key, Object value) {
    }

    /**
     * A weak reference to the given key was created.
     */
    protected void entryWeakRefAdded(Object key, Object value) {
    }

    /**
     * A hard reference to the given key was created.
     */
    protected void entryHardRefAdded(Object key, Object value) {
    }

    /**
     * Return the stats for this manageable resource.
     */
    public Collection getStatistics() {
        return _stats;
    }


    /**
     * Iterates over all the entries in the map.
     */
    private class EntryIterator implements Iterator, Predicate {

        public static final int ENTRY = 0;
        public static final int KEY = 1;
        public static final int VALUE = 2;

        private final IteratorChain _itr = new IteratorChain();
        private final int _type;

        public EntryIterator(int type) {
            _type = type;
            if (_pinnedMap != null) {
                Iterator raw = getView(_pinnedMap);
                // Filters out pinned keys that have null values so views stay consistent with
                // containsKey. For KEY views evaluate looks up each key's pinned value.
                _itr.addIterator(new FilterIterator(raw, this));
            }
            _itr.addIterator(getView(_lruMap));
            _itr.addIterator(getView(_softMap));
        }

        private Iterator getView(Map m) {
            switch (_type) {
                case KEY:
                    return m.keySet().iterator();
                case VALUE:
                    return m.values().iterator();
                default:
                    return m.entrySet().iterator();
            }
        }

        public boolean hasNext() {
            return _itr.hasNext();
        }

        public Object next() {
            return _itr.next();
        }

        public void remove() {
            _itr.remove();
        }

        public boolean evaluate(Object obj) {
            switch (_type) {
                case ENTRY:
                    Map.Entry entry = (Map.Entry) obj;
                    return entry.getValue() != null;
                case VALUE:
                    return obj != null;
                // KEY views filter on the key's pinned value.
                default:
                    return _pinnedMap.get(obj) != null;
            }
        }
    }


    /**
     * View of the map as some collection.
     */
    private static class ValueCollection extends AbstractCollection {

        private final CacheMap _cache;

        private ValueCollection(CacheMap cache) {
            _cache = cache;
        }

        public int size() {
            return _cache.size();
        }

        public Iterator iterator() {
            // Built from the enclosing CacheMap because EntryIterator is an inner class that reads
            // its maps.
            return _cache.new EntryIterator(CacheMap.EntryIterator.VALUE);
        }
    }


    /**
     * View of the map as some set.
     */
    private static class KeySet extends AbstractSet {

        private final CacheMap _cache;

        private KeySet(CacheMap cache) {
            _cache = cache;
        }

        public int size() {
            return _cache.size();
        }

        public Iterator iterator() {
            return _cache.new EntryIterator(CacheMap.EntryIterator.KEY);
        }
    }


    /**
     * View of the map as some set.
     */
    private static class EntrySet extends AbstractSet {

        private final CacheMap _cache;

        private EntrySet(CacheMap cache) {
            _cache = cache;
        }

        public int size() {
            return _cache.size();
        }

        public boolean add(Object o) {
            Map.Entry entry = (Map.Entry) o;
            // Always returns true, even when the key was pinned or the cache size is 0 and the
            // value was not stored.
            _cache.put(entry.getKey(), entry.getValue());
            return true;
        }

        public Iterator iterator() {
            return _cache.new EntryIterator(CacheMap.EntryIterator.ENTRY);
        }
    }
}
