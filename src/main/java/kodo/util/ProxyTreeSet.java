package kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link TreeSet}: reports changes to its owner and tracks them.
 */
public class ProxyTreeSet
    extends TreeSet
    implements ProxyCollection
{
    private transient Class _elementType = null;
    private transient CollectionChangeTracker _ct = null;
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    public ProxyTreeSet() {
    }

    /**
     * @param elementType the type of the elements, or null for any
     * @param trackChanges whether to track changes
     */
    public ProxyTreeSet(Class elementType, boolean trackChanges) {
        this(elementType, null, trackChanges);
    }

    /**
     * @param elementType the type of the elements, or null for any
     * @param compare the ordering, or null for the natural one
     * @param trackChanges whether to track changes
     */
    public ProxyTreeSet(Class elementType, Comparator compare,
        boolean trackChanges) {
        super(compare);
        _elementType = elementType;
        if (trackChanges)
            _ct = new CollectionChangeTracker(this, false);
    }

    public ProxyCollection newInstance(Class elementType, Comparator compare,
        boolean trackChanges) {
        return new ProxyTreeSet(elementType, compare, trackChanges);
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
        // The TreeSet(SortedSet) constructor keeps the comparator of the original, so the copy
        // sorts the same way.
        return new TreeSet((SortedSet) orig);
    }

    public boolean add(Object val) {
        return insert(val);
    }

    public boolean addAll(Collection vals) {
        boolean mod = false;
        // Each element goes through insert, so each one is type-checked and recorded; the result
        // is true if at least one was new.
        for (Iterator itr = vals.iterator(); itr.hasNext();)
            mod |= insert(itr.next());
        return mod;
    }

    public boolean remove(Object val) {
        // A value that is not present returns false without dirtying the owner or being recorded
        // as removed.
        if (!super.contains(val))
            return false;
        Proxies.dirty(this);
        super.remove(val);
        Proxies.removed(this, val);
        return true;
    }

    public boolean removeAll(Collection vals) {
        return Proxies.removeAll(this, vals, true);
    }

    public boolean retainAll(Collection vals) {
        return Proxies.removeAll(this, vals, false);
    }

    public void clear() {
        Proxies.dirty(this);
        super.clear();
        // A clear is not recorded element by element; tracking stops instead.
        Proxies.stopTracking(this);
    }

    public Iterator iterator() {
        return Proxies.iterator(this, super.iterator());
    }

    private boolean insert(Object val) {
        Proxies.assertAllowedType(val, _elementType);
        // The type check comes first, so a disallowed value throws even if it is already present.
        // A duplicate returns false before the owner is dirtied.
        if (super.contains(val))
            return false;
        Proxies.dirty(this);
        super.add(val);
        Proxies.added(this, val);
        return true;
    }

    /**
     * Serializes as a plain TreeSet copy, so the transient owner and tracker are not written.
     */
    protected Object writeReplace()
        throws ObjectStreamException {
        return copy(this);
    }
}
