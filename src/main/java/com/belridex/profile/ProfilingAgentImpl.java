package com.belridex.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiling agent that keeps every event it receives in memory, in the
 * order received.
 */
public class ProfilingAgentImpl
    implements ProfilingAgent {

    /**
     * Guarded by this instance's lock; every access is synchronized, so events from many threads
     * keep one order.
     */
    private final List _events = new ArrayList ();

    public synchronized void handleEvent (ProfilingEvent event) {
        _events.add (event);
    }

    /**
     * Return the recorded events, oldest first.
     */
    public synchronized ProfilingEvent[] getEvents () {
        // A new array, so callers can read it while events keep arriving.
        return (ProfilingEvent[]) _events.toArray
            (new ProfilingEvent[_events.size ()]);
    }

    public synchronized int getEventCount () {
        return _events.size ();
    }

    /**
     * Forget all recorded events.
     */
    public synchronized void clear () {
        _events.clear ();
    }
}
