package com.belridex.apache.commons.collections;

public interface OrderedMapIterator extends MapIterator, OrderedIterator
{
    /**
     * Redeclared here with the same contract as in OrderedIterator.
     */
    boolean hasPrevious();

    Object previous();
}
