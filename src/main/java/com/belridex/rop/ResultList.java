package com.belridex.rop;

import java.io.Serializable;
import java.util.List;

/**
 * A list of query results, read from a {@link ResultObjectProvider}.
 * Mutators are not supported.
 */
public interface ResultList
    extends List, Serializable
{
    /**
     * Whether the provider behind this list is still open.
     */
    public boolean isProviderOpen ();

    /**
     * Whether this list has been closed.
     */
    public boolean isClosed ();

    /**
     * Close this list and free its provider.
     */
    public void close ();
}
