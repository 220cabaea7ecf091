package com.belridex.profile;

/**
 * Raised when a profiled method is entered.
 */
public class MethodEnterEvent
    extends ProfilingEvent {

    private final MethodInfoImpl _info;

    /**
     * The super constructor takes the context name, so it names the code entering the method.
     */
    public MethodEnterEvent (ProfilingEnvironment env, MethodInfoImpl info) {
        super (env);
        _info = info;
    }

    public MethodInfoImpl getMethodInfo () {
        return _info;
    }

    public String toString () {
        return "Enter: " + _info;
    }
}
