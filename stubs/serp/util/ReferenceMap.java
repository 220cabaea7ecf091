// Small working stand-in for the serp.util.ReferenceMap utility (not served in
// any available serp version): a map holding keys and values by hard (0),
// soft (1) or weak (2) references.
package serp.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map whose keys and values may be held by soft or weak references.
 * Entries whose key or value was collected are dropped.
 */
public class ReferenceMap
    extends AbstractMap
{
    public static final int HARD = 0;
    public static final int SOFT = 1;
    public static final int WEAK = 2;

    private final int _keyType;
    private final int _valueType;
    private final Map _map;
    private final ReferenceQueue _queue = new ReferenceQueue ();

    public ReferenceMap (int keyType, int valueType)
    {
        this (keyType, valueType, new HashMap ());
    }

    /**
     * Use the given map to hold the entries.
     */
    public ReferenceMap (int keyType, int valueType, Map map)
    {
        _keyType = keyType;
        _valueType = valueType;
        _map = map;
    }

    /**
     * Called when the value for the given key was collected.
     */
    protected void expiredValueForKey (Object key)
    {
    }

    /**
     * Drop the entries whose key or value was collected.
     */
    public void removeExpired ()
    {
        for (Object ref; (ref = _queue.poll ()) != null;)
        {
            Object owner = ((Ref) ref).owner ();
            if (owner == null)
                _map.remove (ref);
            else if (_map.get (owner) == ref)
            {
                _map.remove (owner);
                expiredValueForKey (deref (owner));
            }
        }
    }

    public Object get (Object key)
    {
        removeExpired ();
        return deref (_map.get (lookup (key, _keyType)));
    }

    public boolean containsKey (Object key)
    {
        removeExpired ();
        return _map.containsKey (lookup (key, _keyType));
    }

    public Object put (Object key, Object value)
    {
        removeExpired ();
        Object k = ref (key, _keyType, null, _queue);
        return deref (_map.put (k, ref (value, _valueType, k, _queue)));
    }

    public Object remove (Object key)
    {
        removeExpired ();
        return deref (_map.remove (lookup (key, _keyType)));
    }

    public int size ()
    {
        return _map.size ();
    }

    public void clear ()
    {
        _map.clear ();
        while (_queue.poll () != null);
    }

    public Set entrySet ()
    {
        removeExpired ();
        return new AbstractSet ()
        {
            public int size ()
            {
                return _map.size ();
            }

            public Iterator iterator ()
            {
                final Iterator itr = _map.entrySet ().iterator ();
                return new LiveIterator (itr)
                {
                    protected Object live (Object next)
                    {
                        Map.Entry e = (Map.Entry) next;
                        Object key = deref (e.getKey ());
                        Object val = deref (e.getValue ());
                        if ((key == null && e.getKey () instanceof Ref)
                            || (val == null && e.getValue () instanceof Ref))
                            return null;
                        return new SimpleEntry (key, val);
                    }
                };
            }
        };
    }

    /**
     * Wrap the given object in a reference of the given type.
     */
    static Object ref (Object obj, int type, Object owner,
        ReferenceQueue queue)
    {
        if (obj == null || type == HARD)
            return obj;
        if (type == SOFT)
            return new SoftRef (obj, owner, queue);
        return new WeakRef (obj, owner, queue);
    }

    /**
     * Return an object that equals the stored form of the given object.
     */
    static Object lookup (Object obj, int type)
    {
        return (obj == null || type == HARD) ? obj
            : new WeakRef (obj, null, null);
    }

    static Object deref (Object obj)
    {
        return (obj instanceof Ref) ? ((Ref) obj).get () : obj;
    }

    static boolean refEquals (Reference ref, Object other)
    {
        if (ref == other)
            return true;
        if (!(other instanceof Ref))
            return false;
        Object obj = ref.get ();
        return obj != null && obj.equals (((Ref) other).get ());
    }

    interface Ref
    {
        Object get ();

        Object owner ();
    }

    static class WeakRef
        extends WeakReference
        implements Ref
    {
        private final int _hash;
        private final Object _owner;

        WeakRef (Object obj, Object owner, ReferenceQueue queue)
        {
            super (obj, queue);
            _hash = obj.hashCode ();
            _owner = owner;
        }

        public Object owner ()
        {
            return _owner;
        }

        public int hashCode ()
        {
            return _hash;
        }

        public boolean equals (Object other)
        {
            return refEquals (this, other);
        }
    }

    static class SoftRef
        extends SoftReference
        implements Ref
    {
        private final int _hash;
        private final Object _owner;

        SoftRef (Object obj, Object owner, ReferenceQueue queue)
        {
            super (obj, queue);
            _hash = obj.hashCode ();
            _owner = owner;
        }

        public Object owner ()
        {
            return _owner;
        }

        public int hashCode ()
        {
            return _hash;
        }

        public boolean equals (Object other)
        {
            return refEquals (this, other);
        }
    }

    /**
     * Iterator over the live elements of a backing iterator.
     */
    abstract static class LiveIterator
        implements Iterator
    {
        private final Iterator _itr;
        private Object _next;
        private boolean _ready;

        LiveIterator (Iterator itr)
        {
            _itr = itr;
        }

        /**
         * Return the live form of the given element, or null if collected.
         */
        protected abstract Object live (Object next);

        public boolean hasNext ()
        {
            while (!_ready && _itr.hasNext ())
            {
                _next = live (_itr.next ());
                _ready = _next != null;
            }
            return _ready;
        }

        public Object next ()
        {
            if (!hasNext ())
                throw new NoSuchElementException ();
            _ready = false;
            return _next;
        }

        public void remove ()
        {
            _itr.remove ();
        }
    }
}
