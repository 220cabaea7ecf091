/*
 * Hash-set proxy that reports adds and removes, and flags clear and retain calls, on a statistics
 * object. It wraps its iterator through ProfilingProxies, so element reads and removes made
 * through the iterator are counted too. The statistics exist only after setOwner, and the set's
 * own methods skip counting while they are null.
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyCollection;
import kodo.util.ProxyHashSet;

/**
 * Implementation of {@link Set} interface that tracks profile statistics.
 */
public class ProfilingProxyHashSet
    extends ProxyHashSet
    implements ProfilingProxyCollection {

    private ProfilingProxyStats _stats = null;

    public ProfilingProxyHashSet() {
    }

    /**
     * Creates fresh statistics on each call. They are real when the persistence manager, cast to
     * ProfilingAgentProvider, has a profiling agent, and the no-op variant otherwise.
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
     * @param elementType the type of elements in this collection
     * @param trackChanges if false, will not track changes to elements
     */
    public ProfilingProxyHashSet(Class elementType, boolean trackChanges) {
        super(elementType, trackChanges);
    }

    /**
     * Create a hash set of the given element type and tracking mode.
     */
    public ProxyCollection newInstance(Class elementType, Comparator compare,
        boolean trackChanges) {
        return new ProfilingProxyHashSet(elementType, trackChanges);
    }

    public boolean add(Object value) {
        // Counted even when the element is already present and the set does not change.
        if (_stats != null)
            _stats.incrementAddCalled();

        return super.add(value);
    }

    public boolean addAll(Collection values) {
        // Counts every offered element, duplicates included: adding [a, a] to an empty set records
        // 2 although only one element is stored.
        if (_stats != null)
            _stats.incrementAddCalled(values.size());
        return super.addAll(values);
    }

    public void clear() {
        if (_stats != null)
            _stats.setClearCalled();
        super.clear();
    }

    public Iterator iterator() {
        return ProfilingProxies.iterator(this, super.iterator());
    }

    public boolean remove(Object o) {
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.remove(o);
    }

    public boolean removeAll(Collection c) {
        // Counts c.size() whether or not those elements were present.
        if (_stats != null)
            _stats.incrementRemoveCalled(c.size());
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        if (_stats != null)
            _stats.setRetainCalled();
        return super.retainAll(c);
    }

    protected Object writeReplace()
        throws java.io.ObjectStreamException {
        return copy(this);
    }

    public ProfilingProxyStats getStats() {
        return _stats;
    }
}
