package com.belridex.apache.commons.collections;

import java.util.Iterator;

/**
 * Defines an iterator that operates over an ordered collection, allowing
 * both forwards and backwards movement.
 * <p>
 * This consists of adding previous()/hasPrevious() methods to the Iterator
 * interface.
 *
 */
public interface OrderedIterator
    extends Iterator
{
    /**
     * Backward counterparts of hasNext and next over the same ordered collection.
     */
    public boolean hasPrevious();
    public Object previous();
}
