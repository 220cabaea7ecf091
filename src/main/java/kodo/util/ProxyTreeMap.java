package kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link TreeMap}: reports changes to its owner and tracks them
 * by key.
 */
public class ProxyTreeMap
    extends TreeMap
    implements ProxyMap
{
    private transient Class _keyType = null;
    private transient Class _valueType = null;
    private transient MapChangeTracker _ct = null;
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    /**
     * No-argument form uses natural key order, no type limits and no tracker; it serves as a
     * prototype for newInstance.
     */
    public ProxyTreeMap() {
    }

    /**
     * @param keyType the type of the keys, or null for any
     * @param valueType the type of the values, or null for any
     * @param trackChanges whether to track changes
     */
    public ProxyTreeMap(Class keyType, Class valueType,
        boolean trackChanges) {
        this(keyType, valueType, null, trackChanges);
    }

    /**
     * @param keyType the type of the keys, or null for any
     * @param valueType the type of the values, or null for any
     * @param compare the key ordering, or null for the natural one
     * @param trackChanges whether to track changes
     */
    public ProxyTreeMap(Class keyType, Class valueType, Comparator compare,
        boolean trackChanges) {
        // A TreeMap's comparator can only be set at construction; null means natural ordering.
        super(compare);
        _keyType = keyType;
        _valueType = valueType;
        if (trackChanges)
            _ct = new MapChangeTracker(this);
    }

    public ProxyMap newInstance(Class keyType, Class valueType,
        Comparator compare, boolean trackChanges) {
        // Unlike the hash proxies, the comparator is kept, so new instances sort like the
        // original.
        return new ProxyTreeMap(keyType, valueType, compare, trackChanges);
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

    /**
     * orig must be a SortedMap; the copy keeps its comparator and order.
     */
    public Object copy(Object orig) {
        return new TreeMap((SortedMap) orig);
    }

    public Object put(Object key, Object val) {
        return putTracked(key, val);
    }

    /**
     * Entry by entry instead of super.putAll, so every key and value is type-checked and each key
     * is reported as added or changed.
     */
    public void putAll(Map map) {
        Map.Entry entry;
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            putTracked(entry.getKey(), entry.getValue());
        }
    }

    /**
     * containsKey compares keys, so a null key under natural ordering or an incomparable key
     * throws here, before the owner is marked dirty.
     */
    public Object remove(Object key) {
        if (!super.containsKey(key))
            return null;
        Proxies.dirty(this);
        Object old = super.remove(key);
        Proxies.removed(this, key);
        return old;
    }

    /**
     * Clearing ends per-key tracking for this map.
     */
    public void clear() {
        Proxies.dirty(this);
        super.clear();
        Proxies.stopTracking(this);
    }

    /**
     * The last argument picks the view over the proxied entry set: 0 entries, 1 keys, 2 values.
     */
    public Set keySet() {
        return Proxies.mapView(this, super.entrySet(), 1);
    }

    public Collection values() {
        return Proxies.mapView(this, super.entrySet(), 2);
    }

    public Set entrySet() {
        return Proxies.mapView(this, super.entrySet(), 0);
    }

    private Object putTracked(Object key, Object val) {
        Proxies.assertAllowedType(key, _keyType);
        Proxies.assertAllowedType(val, _valueType);
        Proxies.dirty(this);
        // Must be read before super.put: its return value cannot tell a new key from one that was
        // mapped to null.
        boolean had = super.containsKey(key);
        Object old = super.put(key, val);
        if (had)
            Proxies.changed(this, key);
        else
            Proxies.added(this, key);
        return old;
    }

    protected Object writeReplace()
        throws ObjectStreamException {
        return copy(this);
    }
}
