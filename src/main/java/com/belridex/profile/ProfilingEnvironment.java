package com.belridex.profile;

/**
 * The environment in which profiled work happens, such as a persistence
 * manager. Events raised in it ask it how to name the calling code.
 */
public interface ProfilingEnvironment {

    /**
     * Return the provider naming the execution context of events raised
     * in this environment, or null to leave them unnamed.
     */
    public ExecutionContextNameProvider getExecutionContextNameProvider ();
}
