package kodo.event;

/**
 * Allows user-defined behavior on delete instance events.
 *
 */
public interface DeleteLifecycleListener extends InstanceLifecycleListener {
    /**
     * Called before an instance is deleted from the datastore.
     */
    public void preDelete(InstanceLifecycleEvent event);

    /**
     * Called after an instance is deleted from the datastore.
     */
    public void postDelete(InstanceLifecycleEvent event);
}
