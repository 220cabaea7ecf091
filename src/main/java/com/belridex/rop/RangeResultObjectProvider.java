package com.belridex.rop;

/**
 * Provides the objects of another provider from a start index (inclusive)
 * to an end index (exclusive).
 */
public class RangeResultObjectProvider
    implements ResultObjectProvider
{
    private final ResultObjectProvider _delegate;
    private final int _start;
    private final int _end;
    private int _pos = -1;

    public RangeResultObjectProvider (ResultObjectProvider delegate,
        long startIdx, long endIdx)
    {
        _delegate = delegate;
        // Indexes beyond int range are clamped, so Long.MAX_VALUE as the end means no upper bound.
        _start = (int) Math.min (startIdx, Integer.MAX_VALUE);
        _end = (int) Math.min (endIdx, Integer.MAX_VALUE);
    }

    public boolean supportsRandomAccess ()
    {
        return _delegate.supportsRandomAccess ();
    }

    public void open ()
        throws Exception
    {
        _delegate.open ();
    }

    public Object getResultObject ()
        throws Exception
    {
        return _delegate.getResultObject ();
    }

    public boolean next ()
        throws Exception
    {
        // on the first call, move to just before the start of the range
        if (_pos < _start - 1)
        {
            // With random access the skip is free; otherwise the delegate is stepped start times,
            // and a delegate that runs out first ends the range.
            if (_delegate.supportsRandomAccess ())
                _pos = _start - 1;
            else
                for (; _pos < _start - 1; _pos++)
                    if (!_delegate.next ())
                        return false;
        }
        // _pos is the delegate index; for example, start 3 and end 5 give delegate rows 3 and 4.
        if (++_pos >= _end)
            return false;
        if (_delegate.supportsRandomAccess ())
            return _delegate.absolute (_pos);
        return _delegate.next ();
    }

    public boolean absolute (int pos)
        throws Exception
    {
        // pos is relative to the range: position 0 is the delegate's start index.
        _pos = pos + _start;
        if (pos < 0 || _pos >= _end)
            return false;
        return _delegate.absolute (_pos);
    }

    public int size ()
        throws Exception
    {
        int size = _delegate.size ();
        // A delegate size of Integer.MAX_VALUE is passed on as is instead of being clipped to the
        // range.
        if (size == Integer.MAX_VALUE)
            return size;
        // For example, size 10 with start 3 and end 5 gives 2; size 2 gives 0, never a negative
        // count.
        return Math.max (0, Math.min (size, _end) - _start);
    }

    public void reset ()
        throws Exception
    {
        _pos = -1;
        _delegate.reset ();
    }

    public void close ()
        throws Exception
    {
        _delegate.close ();
    }

    public void handleCheckedException (Exception e)
    {
        _delegate.handleCheckedException (e);
    }
}
