package kodo.event;

/**
 * Listener for lifecycle-related events regarding database interaction.
 *
 * @see InstanceLifecycleEvent
 *
 */
public interface StoreLifecycleListener
    extends InstanceLifecycleListener {

    /**
     * This event is sent immediately before instances are written to the
     * database.
     */
    public void preStore(InstanceLifecycleEvent event);

    /**
     * This event is sent immediately after an instance is written to the
     * database.
     */
    public void postStore(InstanceLifecycleEvent event);
}
