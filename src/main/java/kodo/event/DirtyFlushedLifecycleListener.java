package kodo.event;

/**
 * Allows user-defined behavior on dirty-flushed instance events.
 *
 */
public interface DirtyFlushedLifecycleListener extends InstanceLifecycleListener {
    /**
     * Event type code for dirty-flushed events.
     */
    public static int EVENT_TYPE = 6;

    /**
     * Called before an instance's dirty flag is reset because its dirty state
     * was flushed to the database in a transaction.
     */
    public void preDirtyFlushed(InstanceLifecycleEvent event);

    /**
     * Called after an instance's dirty flag is reset because its dirty state
     * was flushed to the database in a transaction.
     */
    public void postDirtyFlushed(InstanceLifecycleEvent event);
}
