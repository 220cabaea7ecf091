/*
 * Wraps a tree set so that adds, removals, retains and clears are reported to a stats object
 * before the parent set does the work, and iteration goes through a ProfilingProxies wrapper.
 * setOwner installs the stats object: a recording one when the owner's persistence manager exposes
 * a profiling agent, and a no-op one otherwise. Before that call _stats is null and the hooks skip
 * recording.
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyCollection;
import kodo.util.ProxyTreeSet;

/**
 * A java.util.TreeSet proxy which records profiling statistics.
 *
 */
public class ProfilingProxyTreeSet
    extends ProxyTreeSet
    implements ProfilingProxyCollection
{
    /**
     * Stays null until setOwner; every hook checks for null before recording.
     */
    private ProfilingProxyStats _stats = null;

    /**
     * Default constructor.
     */
    public ProfilingProxyTreeSet() {}

    /**
     * Initializes the stats class for this class.
     *
     */
    public void setOwner(KodoStateManager owner, int fmd)
    {
        // Throws ClassCastException if the persistence manager is not a ProfilingAgentProvider,
        // while a null owner falls to the no-op branch.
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
     * Constructs the proxy tree set.
     */
    public ProfilingProxyTreeSet(Class elementType, boolean track)
    {
        super(elementType, track);
    }

    /**
     * Constructs the proxy tree set with a comparator.
     */
    public ProfilingProxyTreeSet(Class elementType, Comparator c, boolean track)
    {
        super(elementType, c, track);
    }

    public ProxyCollection newInstance(Class elementType, Comparator c,
        boolean track)
    {
        // Without a comparator the set uses natural ordering.
        if (c == null)
            return new ProfilingProxyTreeSet(elementType, track);
        else
            return new ProfilingProxyTreeSet(elementType, c, track);
    }

    public boolean add(Object o)
    {
        if (_stats != null)
            _stats.incrementAddCalled();

        return super.add(o);
    }

    public boolean addAll(Collection c)
    {
        // Records c.size() adds even when some elements are already present and the set does not
        // change.
        if (_stats != null)
            _stats.incrementAddCalled(c.size());

        return super.addAll(c);
    }

    public void clear()
    {
        if (_stats != null)
            _stats.setClearCalled();

        super.clear();
    }

    public Iterator iterator()
    {
        return ProfilingProxies.iterator(this, super.iterator());
    }

    public boolean remove(Object o)
    {
        if (_stats != null)
            _stats.incrementRemoveCalled();

        return super.remove(o);
    }

    public boolean removeAll(Collection c)
    {
        // Records c.size() removals rather than the number actually removed, so removing {1, 9}
        // from {1, 2} records 2.
        if (_stats != null)
            _stats.incrementRemoveCalled(c.size());

        return super.removeAll(c);
    }

    public boolean retainAll(Collection c)
    {
        // Only flags that a retain happened; no count of dropped elements is kept.
        if (_stats != null)
            _stats.setRetainCalled();

        return super.retainAll(c);
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // Serialization writes the result of copy(this) in place of this proxy.
        return copy(this);
    }

    public ProfilingProxyStats getStats()
    {
        // Null before setOwner; after it, always a real or no-op stats object.
        return _stats;
    }
}
