package com.belridex.rop;

/**
 * Supplies the objects of a result one at a time, with an optional
 * random access mode. A {@link ResultList} reads its elements from one.
 */
public interface ResultObjectProvider
{
    /**
     * Whether {@link #absolute} and {@link #size} are supported.
     */
    public boolean supportsRandomAccess ();

    /**
     * Open the provider before the first use.
     */
    public void open ()
        throws Exception;

    /**
     * The object at the current position.
     */
    public Object getResultObject ()
        throws Exception;

    /**
     * Advance to the next object; return false past the end.
     */
    public boolean next ()
        throws Exception;

    /**
     * Move to the given 0-based position; return false if it is out of range.
     */
    public boolean absolute (int pos)
        throws Exception;

    /**
     * The number of objects, or Integer.MAX_VALUE if unknown.
     */
    public int size ()
        throws Exception;

    /**
     * Move back to before the first object.
     */
    public void reset ()
        throws Exception;

    /**
     * Free the resources of this provider.
     */
    public void close ()
        throws Exception;

    /**
     * Rethrow the given checked exception as an unchecked one.
     */
    public void handleCheckedException (Exception e);
}
