package com.belridex.ide.util;

/**
 * Runs {@link #construct} on its own thread, off the event thread.
 */
public abstract class IdeWorker
{
    /**
     * The work to do.
     */
    public abstract Object construct ();

    /**
     * Starts the work on a new daemon thread.
     */
    public void start ()
    {
        Thread t = new Thread (new Runnable ()
        {
            public void run ()
            {
                // The result of construct is discarded.
                construct ();
            }
        });
        // A daemon thread, so unfinished work does not keep the program from exiting.
        t.setDaemon (true);
        t.start ();
    }
}
