package com.belridex.apache.commons.collections;

import java.util.Iterator;

/**
 * Defines an iterator that can be reset back to an initial state.
 *
 */
public interface ResettableIterator
    extends Iterator
{
    /**
     * Returns the iterator to its initial state so iteration can restart.
     */
    public void reset();
}
