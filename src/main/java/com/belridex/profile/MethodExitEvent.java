package com.belridex.profile;

/**
 * Raised when a profiled method is left, normally or by an exception.
 */
public class MethodExitEvent
    extends ProfilingEvent {

    private final MethodInfoImpl _info;

    /**
     * Pass the same info instance as the matching enter event so the two can be paired.
     */
    public MethodExitEvent (ProfilingEnvironment env, MethodInfoImpl info) {
        super (env);
        _info = info;
    }

    public MethodInfoImpl getMethodInfo () {
        return _info;
    }

    public String toString () {
        return "Exit: " + _info;
    }
}
