package kodo.event;

import java.util.EventListener;

/**
 * Listens to the commits of other persistence manager factories.
 *
 * @see RemoteCommitEventManager
 */
public interface RemoteCommitListener
    extends EventListener
{
    /**
     * Called once for each event received from another factory.
     */
    public void afterCommit(RemoteCommitEvent event);

    /**
     * Free resources; called when the event manager closes.
     */
    public void close();
}
