package kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link Vector}: reports changes to its owner and tracks
 * them. Its iterators change the vector through the methods below.
 */
public class ProxyVector
    extends Vector
    implements ProxyCollection
{
    private transient Class _elementType = null;
    private transient CollectionChangeTracker _ct = null;
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    public ProxyVector() {
    }

    /**
     * @param elementType the type of the elements, or null for any
     * @param trackChanges whether to track changes
     */
    public ProxyVector(Class elementType, boolean trackChanges) {
        _elementType = elementType;
        if (trackChanges)
            _ct = new CollectionChangeTracker(this, true);
    }

    public ProxyCollection newInstance(Class elementType, Comparator compare,
        boolean trackChanges) {
        // The comparator is ignored, because a vector keeps insertion order.
        return new ProxyVector(elementType, trackChanges);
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
        return new Vector((Collection) orig);
    }

    /**
     * The private helpers below are only called from these synchronized methods, so they run under
     * the vector's lock.
     */
    public synchronized boolean add(Object val) {
        // Always true, since a vector accepts duplicates.
        insert(size(), val);
        return true;
    }

    public synchronized void add(int index, Object val) {
        insert(index, val);
    }

    public synchronized void addElement(Object val) {
        insert(size(), val);
    }

    public synchronized void insertElementAt(Object val, int index) {
        insert(index, val);
    }

    public synchronized boolean addAll(Collection vals) {
        return insertAll(size(), vals);
    }

    public synchronized boolean addAll(int index, Collection vals) {
        return insertAll(index, vals);
    }

    public synchronized Object set(int index, Object val) {
        return setAt(index, val);
    }

    public synchronized void setElementAt(Object val, int index) {
        setAt(index, val);
    }

    public synchronized Object remove(int index) {
        return removeAt(index);
    }

    public synchronized void removeElementAt(int index) {
        removeAt(index);
    }

    public synchronized boolean remove(Object val) {
        return removeValue(val);
    }

    public synchronized boolean removeElement(Object val) {
        return removeValue(val);
    }

    public synchronized boolean removeAll(Collection vals) {
        return Proxies.removeAll(this, vals, true);
    }

    public synchronized boolean retainAll(Collection vals) {
        return Proxies.removeAll(this, vals, false);
    }

    public synchronized void clear() {
        clearAll();
    }

    public synchronized void removeAllElements() {
        clearAll();
    }

    protected synchronized void removeRange(int from, int to) {
        Proxies.dirty(this);
        super.removeRange(from, to);
        // Removals in a range are not recorded one by one; tracking stops instead.
        Proxies.stopTracking(this);
    }

    private Object setAt(int index, Object val) {
        // The type check comes before dirtying, so a rejected value leaves the owner untouched.
        Proxies.assertAllowedType(val, _elementType);
        Proxies.dirty(this);
        Object old = super.set(index, val);
        // The replaced value is what gets reported, not the new one.
        Proxies.changed(this, old);
        return old;
    }

    private boolean removeValue(Object val) {
        // Only the first equal element is removed. A missing value returns false without dirtying
        // the owner.
        int index = indexOf(val);
        if (index == -1)
            return false;
        removeAt(index);
        return true;
    }

    private void clearAll() {
        Proxies.dirty(this);
        super.removeAllElements();
        Proxies.stopTracking(this);
    }

    private Object removeAt(int index) {
        Proxies.dirty(this);
        Object old = super.remove(index);
        Proxies.removed(this, old);
        return old;
    }

    private boolean insertAll(int index, Collection vals) {
        for (Iterator itr = vals.iterator(); itr.hasNext(); index++)
            insert(index, itr.next());
        // True for any non-empty input, since a vector accepts duplicates. The index advances, so
        // the elements keep their order: inserting [x, y] at 1 into [a, b] gives [a, x, y, b].
        return !vals.isEmpty();
    }

    /**
     * Elements added at the end are tracked; inserting elsewhere changes
     * the order, so the whole vector must be rewritten.
     */
    private void insert(int index, Object val) {
        Proxies.assertAllowedType(val, _elementType);
        Proxies.dirty(this);
        // This must be read before the insert, which grows the size by one. With size 3, index 3
        // appends and is tracked as an addition; index 1 stops tracking.
        boolean end = index == size();
        super.insertElementAt(val, index);
        if (end)
            Proxies.added(this, val);
        else
            Proxies.stopTracking(this);
    }

    /**
     * Serializes as a plain Vector copy, so the transient owner and tracker are not written.
     */
    protected Object writeReplace()
        throws ObjectStreamException {
        return copy(this);
    }
}
