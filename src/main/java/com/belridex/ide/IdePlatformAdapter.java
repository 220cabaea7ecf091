package com.belridex.ide;

/**
 * Callbacks that a platform-specific {@link IdePlatform} passes its
 * system events to.
 */
public interface IdePlatformAdapter
{
    /**
     * Return the name to show for the application.
     */
    public String getDisplayName ();

    /**
     * Handle a quit request; return false if the quit was cancelled.
     */
    public boolean handleQuit ();

    /**
     * Handle a request to show the about information.
     */
    public void handleAbout ();
}
