package kodo.util;

import java.util.Collection;

/**
 * Records the changes made to a proxy since tracking began, so that only
 * those need be written to the data store.
 */
public interface ChangeTracker {

    /**
     * Whether changes are being tracked; when not, the whole value must be
     * rewritten.
     */
    public boolean isTracking();

    /**
     * Forget recorded changes and track from now on.
     */
    public void startTracking();

    /**
     * Forget recorded changes and stop tracking.
     */
    public void stopTracking();

    /**
     * Elements (or map keys) added since tracking began.
     */
    public Collection getAdded();

    /**
     * Elements (or map keys) removed since tracking began.
     */
    public Collection getRemoved();

    /**
     * Map keys whose values changed since tracking began.
     */
    public Collection getChanged();

    /**
     * The order value for the next added element of an ordered collection.
     */
    public int getNextSequence();

    /**
     * Set the order value for the next added element; CollectionChangeTracker.startTracking raises
     * it to at least the size of the collection.
     */
    public void setNextSequence(int seq);
}
