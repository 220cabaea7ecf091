package com.belridex.rop;

import java.util.List;

/**
 * A provider over the objects of a list.
 */
public class ListResultObjectProvider
    implements ResultObjectProvider
{
    private final List _list;
    /**
     * -1 places the cursor before the first element, so the first next moves to index 0.
     */
    private int _idx = -1;

    public ListResultObjectProvider (List list)
    {
        _list = list;
    }

    /**
     * The list this provider reads.
     */
    public List getDelegate ()
    {
        return _list;
    }

    public boolean supportsRandomAccess ()
    {
        return true;
    }

    public void open ()
    {
    }

    public Object getResultObject ()
        throws Exception
    {
        // Valid only after next or absolute returned true; otherwise the list throws
        // IndexOutOfBoundsException.
        return _list.get (_idx);
    }

    public boolean next ()
    {
        return absolute (_idx + 1);
    }

    public boolean absolute (int pos)
    {
        // The position is kept even when out of range, so next after a failed absolute continues
        // from it.
        _idx = pos;
        return pos >= 0 && pos < _list.size ();
    }

    public int size ()
    {
        return _list.size ();
    }

    public void reset ()
    {
        _idx = -1;
    }

    public void close ()
    {
    }

    public void handleCheckedException (Exception e)
    {
        // Checked exceptions are rethrown unchecked, with the original as the cause.
        throw new RuntimeException (e.toString (), e);
    }
}
