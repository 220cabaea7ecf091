package kodo.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Helpers shared by the proxy implementations.
 */
public class Proxies {

    private static final Localizer _loc = Localizer.forPackage
        (Proxies.class);

    /**
     * Whether the given state manager and field own the proxy.
     */
    public static boolean isOwner(Proxy proxy, KodoStateManager sm,
        int field) {
        // The state manager is compared by identity.
        return proxy.getOwner() == sm && proxy.getOwnerField() == field;
    }

    /**
     * Tell the owner, if any, that the proxy is about to change.
     */
    public static void dirty(Proxy proxy) {
        KodoStateManager sm = proxy.getOwner();
        // A proxy with no owner changes without notice.
        if (sm != null)
            sm.dirty(proxy.getOwnerField());
    }

    /**
     * Throw an exception if the value is not of the allowed type.
     */
    public static void assertAllowedType(Object val, Class allowed) {
        // Null is always allowed, and a null type allows anything.
        if (val != null && allowed != null && !allowed.isInstance(val))
            throw new UserException(_loc.get("bad-elem-type",
                allowed.getName(), val.getClass().getName()));
    }

    /**
     * Record a removal with the proxy's tracker, if any.
     */
    public static void removed(Proxy proxy, Object val) {
        ChangeTracker ct = proxy.getChangeTracker();
        // Only an AbstractChangeTracker can record; other trackers and a null tracker ignore it.
        if (ct instanceof AbstractChangeTracker)
            ((AbstractChangeTracker) ct).removed(val);
    }

    /**
     * Record an addition with the proxy's tracker, if any.
     */
    public static void added(Proxy proxy, Object val) {
        ChangeTracker ct = proxy.getChangeTracker();
        if (ct instanceof AbstractChangeTracker)
            ((AbstractChangeTracker) ct).added(val);
    }

    /**
     * Record a change with the proxy's tracker, if any.
     */
    public static void changed(Proxy proxy, Object val) {
        ChangeTracker ct = proxy.getChangeTracker();
        if (ct instanceof AbstractChangeTracker)
            ((AbstractChangeTracker) ct).changed(val);
    }

    /**
     * Stop the tracking of the proxy, if any: the change can only be
     * written by rewriting the whole value.
     */
    public static void stopTracking(Proxy proxy) {
        if (proxy.getChangeTracker() != null)
            proxy.getChangeTracker().stopTracking();
    }

    /**
     * Remove the elements of the collection that are (or with retain
     * false, are not) in the given one, through its iterator.
     */
    public static boolean removeAll(Collection coll, Collection vals,
        boolean remove) {
        boolean mod = false;
        for (Iterator itr = coll.iterator(); itr.hasNext();) {
            // With remove true this is removeAll, with false retainAll. Going through the iterator
            // makes each removal use the collection's own reporting.
            if (vals.contains(itr.next()) == remove) {
                itr.remove();
                mod = true;
            }
        }
        return mod;
    }

    /**
     * Wrap an iterator of a collection proxy so that removals through it
     * are reported.
     */
    public static Iterator iterator(final Proxy proxy, final Iterator itr) {
        return new Iterator() {
            private Object _last = null;

            public boolean hasNext() {
                return itr.hasNext();
            }

            public Object next() {
                _last = itr.next();
                return _last;
            }

            public void remove() {
                // The owner is told before the change and the tracker after it; the collection
                // tracker expects the element to be gone already.
                dirty(proxy);
                itr.remove();
                removed(proxy, _last);
            }
        };
    }

    /**
     * Wrap a list iterator of a list proxy so that changes through it are
     * reported.
     */
    public static ListIterator listIterator(final ProxyCollection proxy,
        final ListIterator itr, final Class elementType) {
        return new ListIterator() {
            private Object _last = null;

            public boolean hasNext() {
                return itr.hasNext();
            }

            public Object next() {
                _last = itr.next();
                return _last;
            }

            public boolean hasPrevious() {
                return itr.hasPrevious();
            }

            public Object previous() {
                _last = itr.previous();
                return _last;
            }

            public int nextIndex() {
                return itr.nextIndex();
            }

            public int previousIndex() {
                return itr.previousIndex();
            }

            public void remove() {
                dirty(proxy);
                itr.remove();
                removed(proxy, _last);
            }

            public void set(Object o) {
                assertAllowedType(o, elementType);
                dirty(proxy);
                itr.set(o);
                // Replacing an element at a position cannot be tracked, so the whole value is
                // rewritten.
                stopTracking(proxy);
            }

            public void add(Object o) {
                assertAllowedType(o, elementType);
                dirty(proxy);
                // Tested before adding: only an addition at the end can be tracked.
                boolean end = !itr.hasNext();
                itr.add(o);
                if (end)
                    added(proxy, o);
                else
                    stopTracking(proxy);
            }
        };
    }

    /**
     * A view of a map proxy's entries (mode 0), keys (mode 1) or values
     * (mode 2) built on the map's own entry set, whose changes are
     * reported.
     */
    public static Set mapView(final ProxyMap proxy, final Set entries,
        final int mode) {
        return new AbstractSet() {
            public int size() {
                // Used for all three modes, since each view has one element per entry.
                return entries.size();
            }

            public boolean contains(Object o) {
                switch (mode) {
                    case 1:
                        // Keys and values are looked up through the map rather than by scanning
                        // the entries.
                        return ((Map) proxy).containsKey(o);
                    case 2:
                        return ((Map) proxy).containsValue(o);
                    default:
                        return entries.contains(o);
                }
            }

            public Iterator iterator() {
                final Iterator itr = entries.iterator();
                return new Iterator() {
                    private Map.Entry _last = null;

                    public boolean hasNext() {
                        return itr.hasNext();
                    }

                    public Object next() {
                        _last = (Map.Entry) itr.next();
                        switch (mode) {
                            case 1:
                                return _last.getKey();
                            case 2:
                                return _last.getValue();
                            default:
                                // Entries are wrapped so that setValue is reported.
                                return entry(proxy, _last);
                        }
                    }

                    public void remove() {
                        dirty(proxy);
                        itr.remove();
                        // Map removals are reported by key.
                        removed(proxy, _last.getKey());
                    }
                };
            }
        };
    }

    /**
     * Wrap a map entry so that setting its value is reported.
     */
    private static Map.Entry entry(final ProxyMap proxy,
        final Map.Entry entry) {
        return new Map.Entry() {
            public Object getKey() {
                return entry.getKey();
            }

            public Object getValue() {
                return entry.getValue();
            }

            public Object setValue(Object val) {
                dirty(proxy);
                Object old = entry.setValue(val);
                // Value changes are reported by key, after the entry is updated.
                changed(proxy, entry.getKey());
                return old;
            }

            public boolean equals(Object other) {
                // Delegates so that wrapped entries compare and hash like the entries they wrap.
                return entry.equals(other);
            }

            public int hashCode() {
                return entry.hashCode();
            }

            public String toString() {
                return entry.toString();
            }
        };
    }
}
