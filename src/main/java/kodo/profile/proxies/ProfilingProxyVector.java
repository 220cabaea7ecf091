/*
 * Wraps a vector so that index reads, inserts, appends, replacements, removals, contains checks,
 * retains and clears are reported to a stats object before the parent vector does the work. Both
 * the List methods and the older Vector-style methods are covered. setOwner installs the stats
 * object: a recording one when the owner's persistence manager exposes a profiling agent, and a
 * no-op one otherwise. Until then _stats is null and the hooks skip recording. Iterators and list
 * iterators come from ProfilingProxies wrappers instead of straight from the parent.
 */
package kodo.profile.proxies;

import com.belridex.profile.ProfilingAgentProvider;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import kodo.runtime.KodoStateManager;
import kodo.util.ProxyCollection;
import kodo.util.ProxyVector;

/**
 * A java.util.Vector proxy which records profiling statistics.
 *
 */
public class ProfilingProxyVector
    extends ProxyVector
    implements ProfilingProxyCollection
{
    /**
     * Null until setOwner runs, so every hook checks it before recording.
     */
    private ProfilingProxyStats _stats = null;

    /**
     * Default constructor.
     */
    public ProfilingProxyVector() {}

    /**
     * Initializes the stats class for this class.
     *
     */
    public void setOwner(KodoStateManager owner, int fmd)
    {
        // The cast throws ClassCastException for a persistence manager that is not a
        // ProfilingAgentProvider; a null owner gets the no-op stats.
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
     * Constructs this proxy vector with an element type given.
     */
    public ProfilingProxyVector(Class elementType, boolean track)
    {
        super(elementType, track);
    }

    public ProxyCollection newInstance(Class elementType, Comparator c,
        boolean track)
    {
        // The comparator is ignored because a vector keeps insertion order.
        return new ProfilingProxyVector(elementType, track);
    }

    public Object get(int index)
    {
        if (_stats != null)
            _stats.incrementAccessed();

        return super.get(index);
    }

    public void add(int index, Object o)
    {
        // The indexed add and insertElementAt each record one add, like the appending forms.
        if (_stats != null)
            _stats.incrementAddCalled();

        super.add(index, o);
    }

    public void insertElementAt(Object o, int index)
    {
        if (_stats != null)
            _stats.incrementAddCalled();

        super.insertElementAt(o, index);
    }

    public boolean add(Object o)
    {
        if (_stats != null)
            _stats.incrementAddCalled();

        return super.add(o);
    }

    public void addElement(Object o)
    {
        if (_stats != null)
            _stats.incrementAddCalled();

        super.addElement(o);
    }

    public boolean addAll(int index, Collection c)
    {
        // Bulk adds record the size of c wherever it is inserted, so inserting 4 elements records
        // 4.
        if (_stats != null)
            _stats.incrementAddCalled(c.size());

        return super.addAll(index, c);
    }

    public boolean addAll(Collection c)
    {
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

    public void removeAllElements()
    {
        // Size is read before the elements are dropped, so emptying a 5-element vector this way
        // records 5 removals. Reading it after the super call would give 0. clear, by contrast,
        // only flags that a clear happened.
        if (_stats != null)
            _stats.incrementRemoveCalled(super.size());

        super.removeAllElements();
    }

    public Iterator iterator()
    {
        return ProfilingProxies.iterator(this, super.iterator());
    }

    public ListIterator listIterator()
    {
        // The no-argument and indexed list iterators are wrapped the same way, so traversal from
        // any start position goes through ProfilingProxies.
        return ProfilingProxies.listIterator(this, super.listIterator());
    }

    public ListIterator listIterator(int index)
    {
        return ProfilingProxies.listIterator(this,
            super.listIterator(index));
    }

    public Object remove(int index)
    {
        // Single removals by index or by object each record one removal, even when remove(Object)
        // finds nothing.
        if (_stats != null)
            _stats.incrementRemoveCalled();

        return super.remove(index);
    }

    public void removeElementAt(int index)
    {
        if (_stats != null)
            _stats.incrementRemoveCalled();

        super.removeElementAt(index);
    }

    public boolean remove(Object o)
    {
        if (_stats != null)
            _stats.incrementRemoveCalled();

        return super.remove(o);
    }

    public boolean removeElement(Object o)
    {
        if (_stats != null)
            _stats.incrementRemoveCalled();

        return super.removeElement(o);
    }

    public boolean removeAll(Collection c)
    {
        // Records c.size() removals rather than the number of elements actually removed.
        if (_stats != null)
            _stats.incrementRemoveCalled(c.size());

        return super.removeAll(c);
    }

    public boolean retainAll(Collection c)
    {
        // Only flags that a retain happened, with no count of dropped elements.
        if (_stats != null)
            _stats.setRetainCalled();

        return super.retainAll(c);
    }

    public void setElementAt(Object obj, int index)
    {
        // setElementAt and set both report through incrementSetCalled.
        if (_stats != null)
            _stats.incrementSetCalled();

        super.setElementAt(obj, index);
    }

    public Object set(int index, Object element)
    {
        if (_stats != null)
            _stats.incrementSetCalled();

        return super.set(index, element);
    }

    public boolean contains(Object elem)
    {
        if (_stats != null)
            _stats.setContainsCalled();

        return super.contains(elem);
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // Serialization writes the result of copy(this) in place of this proxy.
        return copy(this);
    }

    public ProfilingProxyStats getStats()
    {
        // Null before setOwner; afterwards always a real or no-op stats object.
        return _stats;
    }
}
