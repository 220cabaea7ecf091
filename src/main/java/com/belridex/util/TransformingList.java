package com.belridex.util;

import java.util.AbstractList;
import java.util.List;

/**
 * Read-only view of a list whose elements are transformed by
 * {@link #toExternalValue} on access.
 */
public abstract class TransformingList
    extends AbstractList
{
    private final List _list;

    public TransformingList (List list)
    {
        // Wrapped, not copied: changes to the list show through this view.
        _list = list;
    }

    /**
     * Transform an element of the wrapped list.
     */
    public abstract Object toExternalValue (Object internal);

    public Object get (int index)
    {
        // Transformed again on every access; results are not kept.
        return toExternalValue (_list.get (index));
    }

    public int size ()
    {
        return _list.size ();
    }
}
