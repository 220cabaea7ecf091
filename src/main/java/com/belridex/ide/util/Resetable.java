package com.belridex.ide.util;

/**
 * Represents an object which can have it's value reset.
 */
public interface Resetable
{
    /**
     * This method should set a components value's back to their state
     * at construction time.
     */
    public void reset();
}
