/*
 * Wraps a tree map so that reads, puts, removals and clears are reported to a stats object before
 * the parent map does the work. setOwner must run first: it installs a recording stats object when
 * the owner's persistence manager has a profiling agent, and a do-nothing one otherwise. Until
 * then _stats is null and every hook skips recording. The key, value and entry views are all built
 * by ProfilingProxies from the parent's entry set.
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyMap;
import kodo.util.ProxyTreeMap;

/**
 * A java.util.TreeMap proxy which records profiling statistics.
 *
 */
public class ProfilingProxyTreeMap
    extends ProxyTreeMap
    implements ProfilingProxyMap
{
    /**
     * Null until setOwner runs; each counting method checks for null first, so the map works
     * unprofiled before then.
     */
    private ProfilingProxyStats _stats = null;

    /**
     * Default constructor.
     */
    public ProfilingProxyTreeMap() {}

    /**
     * Initializes the stats class for this class.
     *
     */
    public void setOwner(KodoStateManager owner, int fmd)
    {
        // The persistence manager is cast to ProfilingAgentProvider, so one that does not
        // implement it makes this throw ClassCastException. A null owner takes the no-op branch,
        // and each call replaces any earlier stats object.
        if (owner != null &&
            ((ProfilingAgentProvider)
            owner.getPersistenceManager()).getProfilingAgent() != null)
            _stats = new ProfilingProxyStatsImpl(owner.getPersistenceManager(),
                owner.getMetaData().getField(fmd));
        else
            _stats = new ProfilingProxyStatsNoop();

        super.setOwner(owner, fmd);
    }

    /**
     * Initializing constructor.
     */
    public ProfilingProxyTreeMap(Class keyType, Class valueType,
        boolean track)
    {
        super(keyType, valueType, track);
    }

    /**
     * Construct with comparator.
     */
    public ProfilingProxyTreeMap(Class keyType, Class valueType,
        Comparator c, boolean track)
    {
        super(keyType, valueType, c, track);
    }

    public ProxyMap newInstance(Class keyType, Class valueType, Comparator c,
        boolean track)
    {
        // A null comparator selects the natural-ordering constructor.
        if (c == null)
            return new ProfilingProxyTreeMap(keyType, valueType, track);

        return new ProfilingProxyTreeMap(keyType, valueType, c, track);
    }

    public Object get(Object key)
    {
        if (_stats != null)
            _stats.incrementAccessed();

        return super.get(key);
    }

    public void clear()
    {
        if (_stats != null)
            _stats.setClearCalled();

        super.clear();
    }

    public Set keySet()
    {
        // keySet, values and entrySet differ only in the int passed along with the parent's entry
        // set.
        return ProfilingProxies.entrySet(this, super.entrySet(), 1);
    }

    public Collection values()
    {
        return ProfilingProxies.entrySet(this, super.entrySet(), 2);
    }

    public Set entrySet()
    {
        return ProfilingProxies.entrySet(this, super.entrySet(), 0);
    }

    public Object put(Object key, Object value)
    {
        if (_stats != null)
            _stats.incrementAddCalled();

        return super.put(key, value);
    }

    public void putAll(Map m)
    {
        // Counts m.size() adds whether or not the keys already exist, so putting a 3-entry map
        // records 3.
        if (_stats != null)
            _stats.incrementAddCalled(m.size());

        super.putAll(m);
    }

    public Object remove(Object key)
    {
        if (_stats != null)
            _stats.incrementRemoveCalled();

        return super.remove(key);
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // Serialization writes the result of copy(this) in place of this proxy.
        return copy(this);
    }

    public ProfilingProxyStats getStats()
    {
        return _stats;
    }
}
