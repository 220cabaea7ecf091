package kodo.util;

import com.belridex.util.Closeable;

import java.io.ObjectStreamException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kodo.runtime.KodoStateManager;

/**
 * Base class for large result set maps, whose entries stay in the data
 * store: subclasses count, look up and iterate the stored entries; new and
 * changed entries are held here, and their keys by the change tracker,
 * until they are flushed. Iterators should be closed with
 * {@link Closeable#close}.
 */
public abstract class AbstractLRSProxyMap
    extends AbstractMap
    implements LRSProxy
{
    /**
     * Values of new and changed keys not yet flushed. A removed key is dropped from it, and
     * startTracking or stopTracking empties it.
     */
    private final Class _keyType;
    private final Class _valueType;
    private final Map _changes = new HashMap();
    private final MapChangeTracker _ct;
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * @param keyType the type of the keys, or null for any
     * @param valueType the type of the values, or null for any
     */
    public AbstractLRSProxyMap(Class keyType, Class valueType) {
        _keyType = keyType;
        _valueType = valueType;
        // pending values are forgotten with the pending keys
        _ct = new MapChangeTracker(this) {
            public void startTracking() {
                super.startTracking();
                _changes.clear();
            }

            public void stopTracking() {
                super.stopTracking();
                _changes.clear();
            }
        };
        // Tracking must never switch itself off here, because stopTracking also clears the pending
        // values in _changes and they would be lost.
        _ct.setAutoOff(false);
        _ct.startTracking();
    }

    public void setOwner(KodoStateManager sm, int field) {
        _sm = sm;
        _field = field;
    }

    public KodoStateManager getOwner() {
        return _sm;
    }

    public int getOwnerField() {
        return _field;
    }

    public ChangeTracker getChangeTracker() {
        return _ct;
    }

    public Object copy(Object orig) {
        return new HashMap((Map) orig);
    }

    public int size() {
        // Changed keys leave the count as it is. Example: 10 stored, 2 added and 1 removed gives
        // 11.
        return count() + _ct.getAdded().size() - _ct.getRemoved().size();
    }

    public boolean containsKey(Object key) {
        // A removed stored key is still reported by hasKey, so the removed set is checked first.
        if (_ct.getRemoved().contains(key))
            return false;
        return _changes.containsKey(key) || hasKey(key);
    }

    public boolean containsValue(Object val) {
        // A pending value matches at once. A stored key only counts if it was neither removed nor
        // given a pending value, since its stored value no longer applies.
        if (_changes.containsValue(val))
            return true;
        Object key;
        for (Iterator itr = keys(val).iterator(); itr.hasNext();) {
            key = itr.next();
            if (!_ct.getRemoved().contains(key) && !_changes.containsKey(key))
                return true;
        }
        return false;
    }

    public Object get(Object key) {
        if (_ct.getRemoved().contains(key))
            return null;
        if (_changes.containsKey(key))
            return _changes.get(key);
        return value(key);
    }

    public Object put(Object key, Object val) {
        Proxies.assertAllowedType(key, _keyType);
        Proxies.assertAllowedType(val, _valueType);
        Proxies.dirty(this);
        // Checked before the put, so the tracker hears changed for an existing key and added for a
        // new one, and the old value is read before it is overwritten.
        boolean had = containsKey(key);
        Object old = (had) ? get(key) : null;
        _changes.put(key, val);
        if (had)
            _ct.changed(key);
        else
            _ct.added(key);
        return old;
    }

    public Object remove(Object key) {
        // An absent key records nothing and does not dirty the owner.
        if (!containsKey(key))
            return null;
        Object old = get(key);
        Proxies.dirty(this);
        _changes.remove(key);
        _ct.removed(key);
        return old;
    }

    /**
     * The stored entries that were neither removed nor changed, then the
     * new and changed ones.
     */
    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return AbstractLRSProxyMap.this.size();
            }

            public Iterator iterator() {
                // The stored iterator is opened when iterator() is called, not on the first
                // hasNext.
                final Iterator stored = itr();
                return new AbstractLRSProxyCollection.ClosingIterator() {
                    private Iterator _changed = null;
                    private Map.Entry _next = null;
                    private Map.Entry _last = null;

                    public boolean hasNext() {
                        // Skip stored entries that were removed or have pending values; the
                        // pending ones are returned in the second phase.
                        while (_next == null && _changed == null
                            && stored.hasNext()) {
                            _next = (Map.Entry) stored.next();
                            if (_ct.getRemoved().contains(_next.getKey())
                                || _changes.containsKey(_next.getKey()))
                                _next = null;
                        }
                        // Once the stored entries run out, close them and iterate a snapshot of
                        // _changes, so that remove() during iteration can edit _changes without
                        // breaking this iterator.
                        if (_next == null && _changed == null) {
                            close();
                            _changed = new ArrayList(_changes.entrySet()).
                                iterator();
                        }
                        if (_next == null && _changed.hasNext())
                            _next = (Map.Entry) _changed.next();
                        return _next != null;
                    }

                    public Object next() {
                        if (!hasNext())
                            throw new NoSuchElementException();
                        _last = _next;
                        _next = null;
                        return _last;
                    }

                    public void remove() {
                        // Goes through the map's remove, so the tracker records it; the snapshot
                        // still holds the entry.
                        AbstractLRSProxyMap.this.remove(_last.getKey());
                    }

                    public void close() {
                        if (stored instanceof Closeable)
                            ((Closeable) stored).close();
                    }
                };
            }
        };
    }

    protected Object writeReplace()
        throws ObjectStreamException {
        // Serializes as a plain HashMap; copying reads every stored entry.
        return copy(this);
    }

    /**
     * The number of stored entries.
     */
    protected abstract int count();

    /**
     * Whether an entry with the given key is stored.
     */
    protected abstract boolean hasKey(Object key);

    /**
     * The stored keys of the given value.
     */
    protected abstract Collection keys(Object val);

    /**
     * The stored value of the given key.
     */
    protected abstract Object value(Object key);

    /**
     * An iterator over the stored entries ({@link Map.Entry}), closeable
     * if it holds resources.
     */
    protected abstract Iterator itr();
}
