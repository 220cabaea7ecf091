package com.belridex.profile;

/**
 * Marks components that report their work to a profiling agent.
 */
public interface ProfilingCapable {
}
