package com.belridex.ide.util;

/**
 * Listens to {@link Dirty} objects for changes in their modified status.
 */
public interface DirtyListener
{
    /**
     * Called when the given object changes; the object's {@link Dirty#isDirty}
     * call will return the new status.
     */
    public void dirtyChanged(Dirty d);
}
