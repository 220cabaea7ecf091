package com.belridex.profile;

/**
 * Receives the events of profiled code.
 */
public interface ProfilingAgent {

    /**
     * Record the given event.
     */
    public void handleEvent (ProfilingEvent event);
}
