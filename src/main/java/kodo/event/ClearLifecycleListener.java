package kodo.event;

/**
 * Allows user-defined behavior on clear instance events.
 *
 */
public interface ClearLifecycleListener extends InstanceLifecycleListener {
    /**
     * Called before an instance is stuffed with hollow field values.
     */
    public void preClear(InstanceLifecycleEvent event);

    /**
     * Called after an instance is stuffed with hollow field values.
     */
    public void postClear(InstanceLifecycleEvent event);
}
