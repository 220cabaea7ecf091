package com.belridex.ide.util;

/**
 * <P>A Dirty object notifies DirtyListeners when they have been
 * modified.</P>
 *
 */
public interface Dirty
{
    /**
     * Listeners registered here are told when this object becomes modified.
     */
    public void addDirtyListener (DirtyListener lis);

    public void removeDirtyListener (DirtyListener lis);

    /** @return true if this object has been modified since last set 
     * as not dirty. */
    public boolean isDirty ();
}
