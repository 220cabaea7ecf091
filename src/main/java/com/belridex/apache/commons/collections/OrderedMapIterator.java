package com.belridex.apache.commons.collections;

import org.apache.commons.collections.MapIterator;

public interface OrderedMapIterator extends MapIterator, OrderedIterator
{
    /**
     * Redeclared here with the same contract as in OrderedIterator.
     */
    boolean hasPrevious();

    Object previous();
}
