package com.belridex.apache.commons.collections;

import java.util.Collection;

/**
 * Defines a collection whose next item can be retrieved or removed.
 *
 */
public interface Buffer
    extends Collection
{
    /**
     * Removes the next object from the buffer
     *
     * @return the removed object
     */
    public Object remove();

    /**
     * Gets the next object from the buffer without removing it
     *
     * @return the next object
     */
    public Object get();
}
