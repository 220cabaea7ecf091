package kodo.util;

import kodo.runtime.KodoStateManager;

/**
 * A second class object (collection, map, date) that tells its owning
 * instance when it changes, and may track its changes.
 */
public interface Proxy {

    /**
     * Set the owning state manager and field; null and -1 to release.
     */
    public void setOwner(KodoStateManager sm, int field);

    /**
     * The owning state manager, or null.
     */
    public KodoStateManager getOwner();

    /**
     * The index of the owning field.
     */
    public int getOwnerField();

    /**
     * The change tracker, or null if changes are not tracked.
     */
    public ChangeTracker getChangeTracker();

    /**
     * Return an unproxied copy of the given instance of this proxy's type.
     */
    public Object copy(Object orig);
}
