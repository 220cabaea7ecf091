package com.belridex.profile;

/**
 * Names the code that is executing, so that profiling events can be
 * grouped by their caller.
 */
public interface ExecutionContextNameProvider {

    /**
     * Return the name of the calling code of the current thread.
     */
    public String getExecutionContextName ();
}
