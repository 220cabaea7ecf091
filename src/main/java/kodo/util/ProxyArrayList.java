package kodo.util;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link ArrayList}: reports changes to its owner and tracks
 * them. Its iterators change the list through the methods below.
 */
public class ProxyArrayList
    extends ArrayList
    implements ProxyCollection
{
    private transient Class _elementType = null;
    private transient CollectionChangeTracker _ct = null;
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    /**
     * Without arguments, no element type is checked and no changes are tracked.
     */
    public ProxyArrayList() {
    }

    /**
     * @param elementType the type of the elements, or null for any
     * @param trackChanges whether to track changes
     */
    public ProxyArrayList(Class elementType, boolean trackChanges) {
        _elementType = elementType;
        if (trackChanges)
            _ct = new CollectionChangeTracker(this, true);
    }

    public ProxyCollection newInstance(Class elementType, Comparator compare,
        boolean trackChanges) {
        return new ProxyArrayList(elementType, trackChanges);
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
        return new ArrayList((Collection) orig);
    }

    public boolean add(Object val) {
        insert(size(), val);
        return true;
    }

    public void add(int index, Object val) {
        insert(index, val);
    }

    public boolean addAll(Collection vals) {
        return insertAll(size(), vals);
    }

    public boolean addAll(int index, Collection vals) {
        return insertAll(index, vals);
    }

    public Object set(int index, Object val) {
        Proxies.assertAllowedType(val, _elementType);
        Proxies.dirty(this);
        Object old = super.set(index, val);
        // The tracker stops tracking on any change, so the whole list is rewritten.
        Proxies.changed(this, old);
        return old;
    }

    public Object remove(int index) {
        return removeAt(index);
    }

    public boolean remove(Object val) {
        // Removes only the first equal element.
        int index = indexOf(val);
        if (index == -1)
            return false;
        removeAt(index);
        return true;
    }

    public boolean removeAll(Collection vals) {
        // Goes through the iterator, whose removals call remove(int) and so are reported.
        return Proxies.removeAll(this, vals, true);
    }

    public boolean retainAll(Collection vals) {
        return Proxies.removeAll(this, vals, false);
    }

    public void clear() {
        Proxies.dirty(this);
        super.clear();
        // Tracking stops after clearing: the whole, now empty, list is written.
        Proxies.stopTracking(this);
    }

    protected void removeRange(int from, int to) {
        Proxies.dirty(this);
        super.removeRange(from, to);
        Proxies.stopTracking(this);
    }

    private Object removeAt(int index) {
        Proxies.dirty(this);
        Object old = super.remove(index);
        // Reported after the removal, so the tracker can see whether an equal element remains.
        Proxies.removed(this, old);
        return old;
    }

    private boolean insertAll(int index, Collection vals) {
        // Each element goes one past the previous one, keeping their order. Added at the end,
        // every insertion stays at the end and is tracked. Returns true only if vals is non-empty.
        for (Iterator itr = vals.iterator(); itr.hasNext(); index++)
            insert(index, itr.next());
        return !vals.isEmpty();
    }

    /**
     * Elements added at the end are tracked; inserting elsewhere changes
     * the order, so the whole list must be rewritten.
     */
    private void insert(int index, Object val) {
        Proxies.assertAllowedType(val, _elementType);
        Proxies.dirty(this);
        // Decided before the insert changes the size.
        boolean end = index == size();
        super.add(index, val);
        if (end)
            Proxies.added(this, val);
        else
            Proxies.stopTracking(this);
    }

    protected Object writeReplace()
        throws ObjectStreamException {
        // Serializes as a plain ArrayList, so no owner, type or tracker travels with it.
        return copy(this);
    }
}
