package com.belridex.apache.commons.collections;

public interface OrderedMap
    extends IterableMap
{
    OrderedMapIterator orderedMapIterator();

    Object firstKey();

    Object lastKey();

    /**
     * Keys adjacent to the given key in this map's order.
     */
    Object nextKey(Object key);

    Object previousKey(Object key);
}
