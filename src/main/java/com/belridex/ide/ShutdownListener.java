package com.belridex.ide;

/**
 * Listener told when the IDE is closing; see
 * {@link IdeManager#addShutdownListener}.
 */
public interface ShutdownListener
{
    /**
     * Asked before shutdown; return false to cancel it.
     */
    public boolean shutdownStarting ();

    /**
     * Told that shutdown goes ahead.
     */
    public void shutdownStarted ();
}
