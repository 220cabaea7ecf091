package com.belridex.util;

/**
 * Something that holds resources to free when it is no longer used.
 */
public interface Closeable
{
    /**
     * Free the held resources once the object is no longer used.
     */
    public void close ();
}
