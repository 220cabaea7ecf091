package com.belridex.profile;

/**
 * A consumer of a profiling agent's data, such as a window or an
 * exporter. It is given the agent, initialized, then run on the caller's
 * thread, so run must return at once; close ends it.
 */
public interface ProfilingInterface
    extends Runnable {

    /**
     * Called before init, so init can rely on the agent.
     */
    public void setProfilingAgent (ProfilingAgent agent);

    public void init ();

    public void close ();
}
