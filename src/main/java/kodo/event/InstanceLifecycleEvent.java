package kodo.event;

import java.util.EventObject;

/**
 * Event fired to instance lifecycle listeners; the source is the
 * persistent instance.
 */
public class InstanceLifecycleEvent
    extends EventObject
{
    public static final int CREATE = 0;
    public static final int LOAD = 1;
    public static final int STORE = 2;
    public static final int CLEAR = 3;
    public static final int DELETE = 4;
    public static final int DIRTY = 5;
    /**
     * Taken from the listener interface. It must differ from 0 to 5, or the switches in the event
     * manager would fail to compile on duplicate case labels.
     */
    public static final int DIRTY_FLUSHED = DirtyFlushedLifecycleListener.
        EVENT_TYPE;

    private final int _type;

    public InstanceLifecycleEvent(Object pc, int type) {
        super(pc);
        _type = type;
    }

    /**
     * The event type: one of the constants of this class.
     */
    public int getEventType() {
        return _type;
    }
}
