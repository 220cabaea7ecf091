package com.belridex.profile;

import java.io.Serializable;

/**
 * An event of profiled code: when it happened and in which execution
 * context.
 */
public class ProfilingEvent
    implements Serializable {

    /**
     * Set when the event is constructed, before the context name is looked up.
     */
    private final long _time = System.currentTimeMillis ();
    private final String _context;

    public ProfilingEvent (ProfilingEnvironment env) {
        // A null environment or provider leaves the context null instead of failing.
        ExecutionContextNameProvider names = (env == null) ? null
            : env.getExecutionContextNameProvider ();
        _context = (names == null) ? null : names.getExecutionContextName ();
    }

    /**
     * The time of the event in milliseconds.
     */
    public long getTime () {
        return _time;
    }

    /**
     * The name of the calling code, or null if unknown.
     */
    public String getExecutionContextName () {
        return _context;
    }
}
