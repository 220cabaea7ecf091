package com.belridex.rop;

import java.io.ObjectStreamException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import serp.util.Localizer;

/**
 * A result list that reads its provider forward as elements are asked for
 * and keeps what it has read.
 */
public class SimpleResultList
    extends AbstractList
    implements ResultList
{
    private static final Localizer _loc = Localizer.forPackage
        (SimpleResultList.class);

    /**
     * Not serialized: writeReplace sends a plain copy of the elements instead of this list and its
     * provider.
     */
    private final transient ResultObjectProvider _rop;
    private final List _list = new ArrayList ();
    /**
     * True from construction, since the constructor opens the provider; it turns false once next
     * reports the end or the list is closed, and never turns back.
     */
    private boolean _providerOpen = true;
    private boolean _closed = false;

    public SimpleResultList (ResultObjectProvider rop)
    {
        _rop = rop;
        try
        {
            rop.open ();
        }
        catch (Exception e)
        {
            rop.handleCheckedException (e);
        }
    }

    public Object get (int index)
    {
        if (!readTo (index))
            throw new IndexOutOfBoundsException (String.valueOf (index));
        return _list.get (index);
    }

    public int size ()
    {
        // Reads every remaining object into memory before counting.
        readTo (Integer.MAX_VALUE);
        return _list.size ();
    }

    public Iterator iterator ()
    {
        return new Iterator ()
        {
            private int _idx = 0;

            public boolean hasNext ()
            {
                return readTo (_idx);
            }

            public Object next ()
            {
                if (!hasNext ())
                    throw new NoSuchElementException ();
                return _list.get (_idx++);
            }

            public void remove ()
            {
                throw new UnsupportedOperationException ();
            }
        };
    }

    /**
     * Read from the provider until the given index is loaded; return
     * whether it exists.
     */
    private boolean readTo (int index)
    {
        if (_closed)
            throw new IllegalStateException (_loc.get ("closed"));
        try
        {
            // Stops once the index is loaded or the provider runs out; an index of
            // Integer.MAX_VALUE reads everything.
            while (_providerOpen && _list.size () <= index)
            {
                if (_rop.next ())
                    _list.add (_rop.getResultObject ());
                else
                    closeProvider ();
            }
        }
        catch (RuntimeException re)
        {
            // Rethrown as is, so only checked exceptions go to handleCheckedException.
            throw re;
        }
        catch (Exception e)
        {
            _rop.handleCheckedException (e);
        }
        return index < _list.size ();
    }

    private void closeProvider ()
    {
        if (!_providerOpen)
            return;
        // Cleared before closing, so a failing close is not tried again by a later read.
        _providerOpen = false;
        try
        {
            _rop.close ();
        }
        catch (Exception e)
        {
            _rop.handleCheckedException (e);
        }
    }

    public boolean isProviderOpen ()
    {
        return _providerOpen;
    }

    public boolean isClosed ()
    {
        return _closed;
    }

    public void close ()
    {
        // Set first, so every later read, including one from an open iterator, throws
        // IllegalStateException.
        _closed = true;
        closeProvider ();
    }

    public Object writeReplace ()
        throws ObjectStreamException
    {
        // Copying reads the rest of the provider first; on a closed list it throws
        // IllegalStateException.
        return new ArrayList (this);
    }
}
