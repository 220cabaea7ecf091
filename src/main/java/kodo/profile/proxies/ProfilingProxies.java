/*
 * Builds counting wrappers around iterators, list iterators and map views, so that each element
 * read, write, add or remove made through them is reported to the owning proxy's statistics
 * object. The collection and map proxies pass their inherited iterators or entry set to these
 * static factories, together with themselves as the proxy. Every wrapper fetches the statistics
 * through getStats() on each call and only then delegates the real work. When an iteration runs
 * off the end, the wrappers record the owner's current size. Map key, value and entry views all
 * share one entry-set wrapper, told apart by a mode number.
 */
package kodo.profile.proxies;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kodo.util.Proxies;

import serp.util.Localizer;

/**
 * A utility class used to install profiling proxies for profiling collections
 * and maps. This class provides generic helper methods needed by
 * the profiling proxies.
 */
public class ProfilingProxies
    extends Proxies
{
    private static final Localizer _loc = Localizer.forPackage
        (ProfilingProxies.class);

    /**
     * Generate a profiling proxy which wrap an iterator.
     */
    public static Iterator iterator(final ProfilingProxy proxy,
        final Iterator itr) {
        // The returned iterator calls proxy.getStats() with no null check, so the owner must have
        // had setOwner called before iteration starts.
        return new Iterator() {
            final Iterator delegate = itr;
            public boolean hasNext() {
                boolean hasnext = delegate.hasNext();
                // Only the call that reports exhaustion stores a size. For a three-element list
                // iterated fully, next() counts three accesses and the last hasNext() stores 3; a
                // repeated false call stores it again.
                if (!hasnext) {
                    proxy.getStats().setSize(proxy.size());
                }
                return hasnext;
            }

            public Object next() {
                // Counted before delegating, so a next() that throws past the end is still
                // counted.
                proxy.getStats().incrementAccessed();
                return delegate.next();
            }

            public void remove() {
                proxy.getStats().incrementRemoveCalled();
                delegate.remove();
            }
        };
    }

    /**
     * Generate a profiling proxy which wraps a list iterator.
     */
    public static ListIterator listIterator(final ProfilingProxyCollection p,
        final ListIterator itr) {
        // Counts like iterator(), and also counts previous() as an access and set and add as set
        // and add calls. hasPrevious and the index queries record nothing, and running out
        // backwards never stores a size.
        return new ListIterator() {
            final ListIterator delegate = itr;
            public boolean hasNext() {
                boolean hasnext = delegate.hasNext();
                if (!hasnext)
                    p.getStats().setSize(p.size());
                return hasnext;
            }

            public int nextIndex() {
                return delegate.nextIndex();
            }

            public Object next() {
                p.getStats().incrementAccessed();
                return delegate.next();
            }

            public boolean hasPrevious() {
                return delegate.hasPrevious();
            }

            public int previousIndex() {
                return delegate.previousIndex();
            }

            public Object previous() {
                p.getStats().incrementAccessed();
                return delegate.previous();
            }

            public void set(Object o) {
                p.getStats().incrementSetCalled();
                delegate.set(o);
            }

            public void add(Object o) {
                p.getStats().incrementAddCalled();
                delegate.add(o);
            }

            public void remove() {
                p.getStats().incrementRemoveCalled();
                delegate.remove();
            }
        };
    }

    /**
     * Provides an entrySet into various maps.
     * Mode 1 views keys, mode 2 views values, any other mode views entries.
     * Only the key view supports remove(Object); the other views throw
     * an UnsupportedOperationException.
     */
    public static Set entrySet(final ProfilingProxyMap proxy,
        final Set set, final int mode) {
        // AbstractSet builds contains, isEmpty and the other read methods on iterator() and
        // size(), so those calls also feed the access counter and the size record.
        return new AbstractSet() {
            final Set delegate = set;

            public int size() {
                // Every size() call both stores the current count and flags that the size was
                // queried.
                int size = delegate.size();
                proxy.getStats().setSize(size);
                proxy.getStats().setSizeCalled();
                return size;
            }

            public boolean remove(Object o) {
                // Only the key view allows removing by value here; removing an entry or a value
                // this way throws.
                if (mode != 1)
                    throw new UnsupportedOperationException();
                proxy.getStats().incrementRemoveCalled();
                // Linear scan comparing each entry's key with null-safe equality. The first match
                // is removed through the backing iterator, so at most one entry goes; for example,
                // removing null removes the entry whose key is null.
                for (Iterator itr = delegate.iterator(); itr.hasNext();) {
                    Object key = ((Map.Entry) itr.next()).getKey();
                    if (o == null ? key == null : o.equals(key)) {
                        itr.remove();
                        return true;
                    }
                }
                return false;
            }

            public Iterator iterator() {
                final Iterator itrDelegate = delegate.iterator();
                return new Iterator() {
                    public boolean hasNext() {
                        boolean hasnext = itrDelegate.hasNext();
                        if (!hasnext) {
                            // Stores the owning map's size via proxy.size() rather than the view's
                            // own size(), so the size-queried flag is not raised here.
                            proxy.getStats().setSize(proxy.size());
                        }
                        return hasnext;
                    }

                    public Object next() {
                        proxy.getStats().incrementAccessed();
                        Map.Entry entry = (Map.Entry) itrDelegate.next();
                        // The mode chooses what the view yields: 1 gives the key, 2 the value, and
                        // anything else the entry itself, matching the modes the maps pass in.
                        switch (mode) {
                            case 1:
                                return entry.getKey();
                            case 2:
                                return entry.getValue();
                        }
                        return entry;
                    }

                    public void remove() {
                        proxy.getStats().incrementRemoveCalled();
                        itrDelegate.remove();
                    }
                };
            }

            protected Object writeReplace()
                throws java.io.ObjectStreamException {
                // On serialization the view is swapped for the owning map's own view of the same
                // mode.
                switch (mode) {
                    case 1:
                        return ((Map) proxy).keySet();
                    case 2:
                        return ((Map) proxy).values();
                }
                return ((Map) proxy).entrySet();
            }
        };
    }
}
