package com.belridex.rop;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base for result lists that read their elements by index. Iteration
 * goes on until {@link #getInternal} returns {@link #PAST_END}, so the size
 * need not be known.
 */
public abstract class AbstractNonSequentialResultList
    extends AbstractList
    implements ResultList
{
    /**
     * Returned by {@link #getInternal} for an index past the last element.
     */
    protected static final Object PAST_END = new Object ();

    /**
     * The element at the given index, or {@link #PAST_END}.
     */
    protected abstract Object getInternal (int index);

    public Object get (int index)
    {
        Object o = getInternal (index);
        // PAST_END is compared by identity, so a null element is returned as a normal value.
        if (o == PAST_END)
            throw new IndexOutOfBoundsException (String.valueOf (index));
        return o;
    }

    public Iterator iterator ()
    {
        return new Iterator ()
        {
            private int _idx = 0;
            private Object _next = null;

            public boolean hasNext ()
            {
                // Null also marks an unfetched slot, so a null element is fetched again on each
                // hasNext call until next moves on.
                if (_next == null)
                    _next = getInternal (_idx);
                return _next != PAST_END;
            }

            public Object next ()
            {
                if (!hasNext ())
                    throw new NoSuchElementException ();
                // hasNext has filled _next, so this returns the element at _idx and advances.
                Object o = _next;
                _next = null;
                _idx++;
                return o;
            }

            public void remove ()
            {
                // Result lists do not support mutators.
                throw new UnsupportedOperationException ();
            }
        };
    }
}
