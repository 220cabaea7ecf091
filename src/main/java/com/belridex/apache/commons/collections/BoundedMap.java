package com.belridex.apache.commons.collections;

import java.util.Map;

/**
 * Defines a map that is bounded in size.
 *
 */
public interface BoundedMap
    extends Map
{
    /**
     * Returns true if this map is full and no new elements can be added.
     *
     * @return <code>true</code> if the map is full
     */
    public boolean isFull();

    /**
     * Gets the maximum size of the map (the bound).
     *
     * @return the maximum number of elements the <code>Map</code> can hold
     */
    public int maxSize();
}
