package kodo.event;

/**
 * Allows user-defined behavior on dirty instance events.
 *
 */
public interface DirtyLifecycleListener extends InstanceLifecycleListener {
    /**
     * Called before an instance is marked dirty because one of its fields is
     * changed.
     */
    public void preDirty(InstanceLifecycleEvent event);

    /**
     * Called after an instance is marked dirty because one of its fields is
     * changed.
     */
    public void postDirty(InstanceLifecycleEvent event);
}
