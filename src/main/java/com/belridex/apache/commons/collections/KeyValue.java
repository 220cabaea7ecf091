package com.belridex.apache.commons.collections;

/**
 * Provides a read-only interface for a single key-value pair.
 *
 */
public interface KeyValue
{
    /**
     * Gets the key.
     */
    public Object getKey();

    /**
     * Gets the value.
     */
    public Object getValue();
}
