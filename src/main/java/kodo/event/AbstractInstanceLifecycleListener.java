package kodo.event;

/**
 * A convenience class for lifecycle event listening that provides empty
 * callbacks for each method of {@link CreateLifecycleListener},
 * {@link ClearLifecycleListener}, {@link LoadLifecycleListener},
 * {@link StoreLifecycleListener}, {@link DeleteLifecycleListener},
 * {@link DirtyLifecycleListener}, and
 * {@link DirtyFlushedLifecycleListener}.  You can subclass this, overriding
 * the {@link #eventOccurred(InstanceLifecycleEvent, boolean)
 * eventOccurred()} method to do the same action for multiple events.
 */
public abstract class AbstractInstanceLifecycleListener
    implements CreateLifecycleListener,
    ClearLifecycleListener,
    LoadLifecycleListener,
    StoreLifecycleListener,
    DeleteLifecycleListener,
    DirtyLifecycleListener,
    DirtyFlushedLifecycleListener {
    /**
     * Called to signal that a life cycle event occurred.
     *
     * This is the method that should be overridden to provide common
     * behavior for multiple event callbacks.
     *
     * @param ev the event that occurred.
     * @param isPre true if the event was a "pre" event, false if it was a
     * "post" event.
     */
    protected void eventOccurred(InstanceLifecycleEvent ev, boolean isPre) {
    }

    /**
     * Called after an instance becomes managed.
     */
    public void postCreate(InstanceLifecycleEvent event) {
        // Create has no pre callback, so eventOccurred sees create events only with isPre false.
        eventOccurred(event, false);
    }
    
    /**
     * Called before fields drop to hollow values on an instance.
     */
    public void preClear(InstanceLifecycleEvent event) {
        // Every pre callback passes true and every post callback passes false. Which callback
        // fired is not passed on, only the event and this flag.
        eventOccurred(event, true);
    }

    /**
     * Called after fields drop to hollow values on an instance.
     */
    public void postClear(InstanceLifecycleEvent event) {
        eventOccurred(event, false);
    }

    /**
     * Called after an instance has been loaded with its data.
     */
    public void postLoad(InstanceLifecycleEvent event) {
        // Load has no preLoad, so eventOccurred sees load events only as post events.
        eventOccurred(event, false);
    }
    
    /**
     * Called before an instance is deleted from the database
     */
    public void preDelete(InstanceLifecycleEvent event) {
        eventOccurred(event, true);
    }

    /**
     * Called after an instance has been deleted from the database
     */
    public void postDelete(InstanceLifecycleEvent event) {
        eventOccurred(event, false);
    }
    
    /**
     * Called before an instance is inserted or updated in the datastore.
     */
    public void preStore(InstanceLifecycleEvent event) {
        eventOccurred(event, true);
    }

    /**
     * Called after an instance has been inserted or updated in the datastore.
     */
    public void postStore(InstanceLifecycleEvent event) {
        eventOccurred(event, false);
    }

    /**
     * Called before an instance is marked as dirty.
     */
    public void preDirty(InstanceLifecycleEvent event) {
        eventOccurred(event, true);
    }

    /**
     * Called after an instance is marked as dirty.
     */
    public void postDirty(InstanceLifecycleEvent event) {
        eventOccurred(event, false);
    }

    /**
     * Called before an instance's dirty flag is reset because its dirty state
     * was flushed to the database in a transaction.
     */
    public void preDirtyFlushed(InstanceLifecycleEvent event) {
        // A subclass that overrides one callback without calling super skips eventOccurred for
        // that event.
        eventOccurred(event, true);
    }

    /**
     * Called after an instance's dirty flag is reset because its dirty state
     * was flushed to the database in a transaction.
     */
    public void postDirtyFlushed(InstanceLifecycleEvent event) {
        eventOccurred(event, false);
    }

}
