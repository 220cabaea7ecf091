package kodo.util;

import com.belridex.util.Closeable;

import java.io.ObjectStreamException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kodo.runtime.KodoStateManager;

/**
 * Base class for large result set collections, whose elements stay in the
 * data store: subclasses count, test and iterate the stored elements;
 * additions and removals are held by the change tracker until they are
 * flushed. Iterators should be closed with {@link Closeable#close}.
 */
public abstract class AbstractLRSProxyCollection
    extends AbstractCollection
    implements LRSProxy
{
    private final Class _elementType;
    private final CollectionChangeTracker _ct;
    private KodoStateManager _sm = null;
    private int _field = -1;

    /**
     * @param elementType the type of the elements, or null for any
     * @param ordered whether the stored elements have an order; added
     * elements always iterate after the stored ones
     */
    public AbstractLRSProxyCollection(Class elementType, boolean ordered) {
        _elementType = elementType;
        _ct = new CollectionChangeTracker(this, false);
        // Every change must stay recorded until flushed, because the stored elements are not in
        // memory to be rewritten.
        _ct.setAutoOff(false);
        // Tracking starts at construction, so add and remove record changes from the start.
        _ct.startTracking();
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
        // Iterates the whole collection, reading every stored element from the store.
        return new ArrayList((Collection) orig);
    }

    public int size() {
        // Stored count plus pending changes: 10 stored, 2 added and 1 removed give 11.
        return count() + _ct.getAdded().size() - _ct.getRemoved().size();
    }

    public boolean contains(Object val) {
        // Added is checked before removed, so an element that was removed and then added again
        // counts as present.
        if (_ct.getAdded().contains(val))
            return true;
        if (_ct.getRemoved().contains(val))
            return false;
        return has(val);
    }

    public boolean add(Object val) {
        Proxies.assertAllowedType(val, _elementType);
        Proxies.dirty(this);
        _ct.added(val);
        return true;
    }

    public boolean remove(Object val) {
        // Removing an absent element records nothing, so the removed count never exceeds what is
        // there.
        if (!contains(val))
            return false;
        Proxies.dirty(this);
        _ct.removed(val);
        return true;
    }

    /**
     * Iterates the stored elements that were not removed, then the added
     * ones.
     */
    public Iterator iterator() {
        final Iterator stored = itr();
        return new ClosingIterator() {
            private Iterator _adds = null;
            private Object _next = null;
            private boolean _hasNext = false;
            private Object _last = null;

            public boolean hasNext() {
                // Skips stored elements that have a pending removal.
                while (!_hasNext && _adds == null && stored.hasNext()) {
                    _next = stored.next();
                    _hasNext = !_ct.getRemoved().contains(_next);
                }
                if (!_hasNext && _adds == null) {
                    // The store iterator is closed as soon as it runs out, before the added
                    // elements are returned.
                    close();
                    // A copy, so a removal through this iterator cannot change the collection
                    // being iterated.
                    _adds = new ArrayList(_ct.getAdded()).iterator();
                }
                if (!_hasNext && _adds.hasNext()) {
                    _next = _adds.next();
                    _hasNext = true;
                }
                return _hasNext;
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                _hasNext = false;
                _last = _next;
                return _last;
            }

            public void remove() {
                // Recorded as a pending removal through the tracker. The store iterator is not
                // touched.
                AbstractLRSProxyCollection.this.remove(_last);
            }

            public void close() {
                if (stored instanceof Closeable)
                    ((Closeable) stored).close();
            }
        };
    }

    protected Object writeReplace()
        throws ObjectStreamException {
        // Serialized as a plain list of the current elements, because the stored ones need the
        // data store.
        return copy(this);
    }

    /**
     * The number of stored elements.
     */
    protected abstract int count();

    /**
     * Whether the given element is stored.
     */
    protected abstract boolean has(Object val);

    /**
     * An iterator over the stored elements, closeable if it holds
     * resources.
     */
    protected abstract Iterator itr();

    /**
     * An iterator that can be closed.
     */
    static interface ClosingIterator
        extends Iterator, Closeable {
    }
}
