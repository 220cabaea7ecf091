/*
 * Hashtable proxy that counts gets, puts and removes, and flags clear calls, on a statistics
 * object. Its keySet, values and entrySet all wrap the inherited entry set through
 * ProfilingProxies in modes 1, 2 and 0. Iterating any of these views therefore counts accesses and
 * records the table's size at the end. The table's own methods skip counting until setOwner
 * creates the statistics.
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyHashtable;
import kodo.util.ProxyMap;

public class ProfilingProxyHashtable
    extends ProxyHashtable
    implements ProfilingProxyMap {

    private ProfilingProxyStats _stats = null;

    public ProfilingProxyHashtable() {
    }

    /**
     * Picks real or no-op statistics depending on whether the persistence manager has a profiling
     * agent; the new object replaces any earlier one.
     */
    public void setOwner(KodoStateManager sm, int field) {
        if (sm != null
            && ((ProfilingAgentProvider) sm.getPersistenceManager()).
                    getProfilingAgent() != null) {
            _stats = new ProfilingProxyStatsImpl(sm.getPersistenceManager(),
                sm.getMetaData().getField(field));
        } else
            _stats = new ProfilingProxyStatsNoop();
        super.setOwner(sm, field);
    }

    /**
     * Constructor.
     *
     * @param keyType type of keys in this map
     * @param valueType type of values in this map
     * @param trackChanges whether or not to track changes to the map
     */
    public ProfilingProxyHashtable(Class keyType, Class valueType,
        boolean trackChanges) {
        super(keyType, valueType, trackChanges);
    }

    /**
     * Create a hashtable of the given key and value types and tracking mode.
     */
    public ProxyMap newInstance(Class keyType, Class valueType,
        Comparator compare, boolean trackChanges) {
        return new ProfilingProxyHashtable(keyType, valueType, trackChanges);
    }

    public Object get(Object key) {
        if (_stats != null)
            _stats.incrementAccessed();
        return super.get(key);
    }

    public void clear() {
        if (_stats != null)
            _stats.setClearCalled();
        super.clear();
    }

    public Set keySet() {
        return ProfilingProxies.entrySet(this, super.entrySet(), 1);
    }

    public Collection values() {
        // The values view is built over the entries, not the inherited values collection, and it
        // cannot remove by value.
        return ProfilingProxies.entrySet(this, super.entrySet(), 2);
    }

    public Set entrySet() {
        return ProfilingProxies.entrySet(this, super.entrySet(), 0);
    }

    public Object put(Object key, Object value) {
        // Counted as an add even when the key already exists and put only replaces its value.
        if (_stats != null)
            _stats.incrementAddCalled();

        return super.put(key, value);
    }

    public void putAll(Map m) {
        // Counts m.size() as additions, including keys that already exist.
        if (_stats != null)
            _stats.incrementAddCalled(m.size());
        super.putAll(m);
    }

    public Object remove(Object key) {
        // Counted before delegating, so removing an absent key still counts.
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.remove(key);
    }

    protected Object writeReplace()
        throws java.io.ObjectStreamException {
        return copy(this);
    }

    public ProfilingProxyStats getStats() {
        return _stats;
    }
}
