package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyHashMap;
import kodo.util.ProxyMap;

/**
 * Implementation of {@link Map} interface that optionally records
 * elements that have changed and tracks profile statistics.
 */
public class ProfilingProxyHashMap
    extends ProxyHashMap
    implements ProfilingProxyMap {

    /**
     * Null until setOwner; an unowned map records nothing.
     */
    private ProfilingProxyStats _stats = null;

    public ProfilingProxyHashMap() {
    }

    /**
     * A profiling agent on the owner's persistence manager selects real statistics; otherwise a
     * no-op recorder is installed.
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
    public ProfilingProxyHashMap(Class keyType, Class valueType,
        boolean trackChanges) {
        super(keyType, valueType, trackChanges);
    }

    /**
     * Create a hash map of the given key and value types and tracking mode.
     */
    public ProxyMap newInstance(Class keyType, Class valueType,
        Comparator compare, boolean trackChanges) {
        return new ProfilingProxyHashMap(keyType, valueType, trackChanges);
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

    /**
     * Key, value and entry views are all built from the entry set with modes 1, 2 and 0.
     */
    public Set keySet() {
        return ProfilingProxies.entrySet(this, super.entrySet(), 1);
    }

    public Collection values() {
        return ProfilingProxies.entrySet(this, super.entrySet(), 2);
    }

    public Set entrySet() {
        return ProfilingProxies.entrySet(this, super.entrySet(), 0);
    }

    public Object put(Object key, Object value) {
        // Every put counts as an add, including one that only replaces an existing key's value.
        if (_stats != null)
            _stats.incrementAddCalled();

        return super.put(key, value);
    }

    public void putAll(Map m) {
        if (_stats != null)
            _stats.incrementAddCalled(m.size());
        super.putAll(m);
    }

    public Object remove(Object key) {
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.remove(key);
    }

    protected Object writeReplace()
        throws java.io.ObjectStreamException {
        // Writes a plain copy so the wrapper and its statistics are not serialized.
        return copy(this);
    }

    public ProfilingProxyStats getStats() {
        return _stats;
    }
}
