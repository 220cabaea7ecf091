package kodo.event;

/**
 * Allows user-defined behavior on create instance events.
 *
 */
public interface CreateLifecycleListener extends InstanceLifecycleListener {
    /**
     * Called after an instance becomes managed.
     */
    public void postCreate(InstanceLifecycleEvent event);
}
