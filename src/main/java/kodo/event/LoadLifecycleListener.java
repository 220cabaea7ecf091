package kodo.event;

/**
 * Allows user-defined behavior on loaded instance events.
 *
 */
public interface LoadLifecycleListener extends InstanceLifecycleListener {
    /**
     * Called when an instance has been loaded with its data.
     */
    public void postLoad(InstanceLifecycleEvent event);
}
