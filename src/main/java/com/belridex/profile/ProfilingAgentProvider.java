package com.belridex.profile;

/**
 * Implemented by components that may carry a profiling agent.
 */
public interface ProfilingAgentProvider {

    /**
     * Return the profiling agent, or null if profiling is off.
     */
    public ProfilingAgent getProfilingAgent ();
}
