// Small working stand-in for the serp.util.ReferenceCollection utility (not
// served in any available serp version): a collection holding its elements by
// hard (0), soft (1) or weak (2) references.
package serp.util;

import java.lang.ref.ReferenceQueue;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection whose elements may be held by soft or weak references.
 * Collected elements are dropped.
 */
public class ReferenceCollection
    extends AbstractCollection
{
    private final int _type;
    private final Collection _coll;
    private final ReferenceQueue _queue = new ReferenceQueue ();

    public ReferenceCollection (int type)
    {
        this (type, new ArrayList ());
    }

    /**
     * Use the given collection to hold the elements.
     */
    public ReferenceCollection (int type, Collection coll)
    {
        _type = type;
        _coll = coll;
    }

    public boolean add (Object obj)
    {
        return add (obj, _type);
    }

    /**
     * Add the given element, held by a reference of the given type.
     */
    public boolean add (Object obj, int type)
    {
        removeExpired ();
        return _coll.add (ReferenceMap.ref (obj, type, null, _queue));
    }

    public boolean remove (Object obj)
    {
        removeExpired ();
        if (_coll.remove (obj))
            return true;
        return _coll.remove (ReferenceMap.lookup (obj, ReferenceMap.WEAK));
    }

    public boolean contains (Object obj)
    {
        removeExpired ();
        return _coll.contains (obj)
            || _coll.contains (ReferenceMap.lookup (obj, ReferenceMap.WEAK));
    }

    public int size ()
    {
        removeExpired ();
        return _coll.size ();
    }

    public void clear ()
    {
        _coll.clear ();
        while (_queue.poll () != null);
    }

    public Iterator iterator ()
    {
        removeExpired ();
        return new ReferenceMap.LiveIterator (_coll.iterator ())
        {
            protected Object live (Object next)
            {
                return ReferenceMap.deref (next);
            }
        };
    }

    private void removeExpired ()
    {
        for (Object ref; (ref = _queue.poll ()) != null;)
            _coll.remove (ref);
    }
}
