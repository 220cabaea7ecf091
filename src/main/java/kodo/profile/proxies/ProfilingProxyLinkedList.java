/*
 * Linked-list proxy that counts indexed reads, sets, and every form of add and remove, including
 * the first and last variants. It also flags clear, retain and contains calls, and records each
 * event before delegating to the inherited list. Iterators and list iterators are wrapped through
 * ProfilingProxies, so traversal is counted as well. The statistics object appears only with
 * setOwner. Before that the list's own methods skip counting, while the iterator wrappers read
 * getStats() without a check and need it set.
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyCollection;
import kodo.util.ProxyLinkedList;

/**
 * Implementation of {@link LinkedList}. Optionally can track changes and
 * records stats to the profile framework when used.
 */
public class ProfilingProxyLinkedList
    extends ProxyLinkedList
    implements ProfilingProxyCollection {

    private ProfilingProxyStats _stats = null;

    public ProfilingProxyLinkedList() {
    }

    /**
     * Statistics are real only when the owner exists and its persistence manager, cast to
     * ProfilingAgentProvider, reports a profiling agent; otherwise the no-op variant is installed.
     * They are created before the inherited setOwner runs.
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
     * Create a linked list of the given element type and tracking mode.
     */
    public ProfilingProxyLinkedList(Class elementType,
        boolean trackChanges) {
        super(elementType, trackChanges);
    }

    /**
     * Create a linked list of the given element type and tracking mode.
     */
    public ProxyCollection newInstance(Class elementType, Comparator compare,
        boolean trackChanges) {
        // The comparator argument is dropped; only the element type and tracking mode carry over.
        return new ProfilingProxyLinkedList(elementType, trackChanges);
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

    public void addFirst(Object value) {
        // addFirst and addLast each count as a single add, like add.
        if (_stats != null)
            _stats.incrementAddCalled();
        super.addFirst(value);
    }

    public void addLast(Object value) {
        if (_stats != null)
            _stats.incrementAddCalled();
        super.addLast(value);
    }

    public boolean addAll(int index, Collection values) {
        // Counts values.size() in one step, so an empty collection records an add count of 0.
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

    public Object removeFirst() {
        // Counted before delegating, so removeFirst on an empty list still counts even if the
        // inherited call throws.
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.removeFirst();
    }

    public Object removeLast() {
        if (_stats != null)
            _stats.incrementRemoveCalled();
        return super.removeLast();
    }

    public boolean removeAll(Collection c) {
        // Counts the size of c, not how many elements actually left the list.
        if (_stats != null)
            _stats.incrementRemoveCalled(c.size());
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        // Only flags the call; no count of dropped elements is kept.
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
