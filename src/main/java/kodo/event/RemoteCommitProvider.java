package kodo.event;

/**
 * Carries remote commit events between persistence manager factories: it
 * sends the events of its own commits to the others and hands the events
 * it receives to its event manager.
 */
public interface RemoteCommitProvider {

    /**
     * Set the event manager to hand received events to.
     */
    public void setRemoteCommitEventManager(RemoteCommitEventManager mgr);

    /**
     * Send the event of a local commit to the other factories.
     */
    public void broadcast(RemoteCommitEvent event);

    /**
     * Stop sending and receiving events.
     */
    public void close();
}
