/*
 * Array-list proxy that counts reads, adds, sets and removes, and flags clear, retain and contains
 * calls, on a statistics object before handing each call to the inherited list. setOwner must run
 * first. Until then the statistics are null and the list's own methods skip counting. Iterators
 * from iterator() and listIterator() are wrapped through ProfilingProxies, which read the
 * statistics from getStats().
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyArrayList;
import kodo.util.ProxyCollection;

/**
 * Implementation of {@link List} interface which optionally tracks
 * changes to its elements and reports statistics to the profiling framework.
 */
public class ProfilingProxyArrayList
    extends ProxyArrayList
    implements ProfilingProxyCollection {

    /**
     * Null until setOwner runs. Each setOwner call replaces it with a fresh object, so counts
     * start over when the owner changes.
     */
    private ProfilingProxyStats _stats = null;

    public ProfilingProxyArrayList() {
    }

    public void setOwner(KodoStateManager sm, int field) {
        // Real statistics are kept only when the owner's persistence manager, cast to
        // ProfilingAgentProvider, has a profiling agent; a null owner or a missing agent gets the
        // no-op variant. The cast throws ClassCastException if the manager is not such a provider.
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
     * @param elementType the type of the elements in the collection
     * @param trackChanges if false, will not track changes to its elements
     */
    public ProfilingProxyArrayList(Class elementType, boolean trackChanges) {
        super(elementType, trackChanges);
    }

    /**
     * Create an array list of the given element type and tracking mode.
     */
    public ProxyCollection newInstance(Class elementType, Comparator compare,
        boolean trackChanges) {
        // The comparator is not passed on; the new list keeps only the element type and tracking
        // mode.
        return new ProfilingProxyArrayList(elementType, trackChanges);
    }

    public Object get(int index) {
        if (_stats != null)
            _stats.incrementAccessed();
        return super.get(index);
    }

    public void add(int index, Object value) {
        if (_stats != null)
            _stats.incrementAddCalled();
        super.add(index, value);
    }

    public boolean add(Object value) {
        if (_stats != null)
            _stats.incrementAddCalled();
        return super.add(value);
    }

    public boolean addAll(int index, Collection values) {
        // Counts values.size() additions up front in one call, so adding three elements records 3.
        // A null collection throws from size() before the list is touched.
        if (_stats != null)
            _stats.incrementAddCalled(values.size());
        return super.addAll(index, values);
    }

    public boolean addAll(Collection values) {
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

    public ListIterator listIterator() {
        return ProfilingProxies.listIterator(this, super.listIterator());
    }

    public ListIterator listIterator(int index) {
        return ProfilingProxies.listIterator(this,
            super.listIterator(index));
    }

    public Object remove(int index) {
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.remove(index);
    }

    public boolean remove(Object o) {
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.remove(o);
    }

    public boolean removeAll(Collection c) {
        if (_stats != null)
            _stats.incrementRemoveCalled(c.size());
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        // retainAll only raises a flag rather than recording a count.
        if (_stats != null)
            _stats.setRetainCalled();
        return super.retainAll(c);
    }

    public Object set(int index, Object element) {
        if (_stats != null)
            _stats.incrementSetCalled();
        return super.set(index, element);
    }

    public boolean contains(Object elem) {
        // contains raises a flag instead of counting an access.
        if (_stats != null)
            _stats.setContainsCalled();
        return super.contains(elem);
    }

    protected Object writeReplace()
        throws java.io.ObjectStreamException {
        // Serialization writes the result of copy(this) in place of this proxy.
        return copy(this);
    }

    public ProfilingProxyStats getStats() {
        return _stats;
    }
}
