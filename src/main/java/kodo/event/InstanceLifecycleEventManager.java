package kodo.event;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps instance lifecycle listeners, each for all classes or for some,
 * and fires lifecycle events to those whose interfaces handle them.
 */
public class InstanceLifecycleEventManager {

    /**
     * Copy-on-write. It is replaced under the lock but never changed in place, so fireEvent can
     * iterate without locking. Insertion order is firing order.
     */
    private Map _listeners = new LinkedHashMap();

    /**
     * Add a listener for instances of the given classes and their
     * subclasses; all instances if classes is null.
     */
    public synchronized void addListener(InstanceLifecycleListener listener,
        Class[] classes) {
        // Re-adding a listener replaces its classes but keeps its original firing position.
        Map listeners = new LinkedHashMap(_listeners);
        listeners.put(listener, classes);
        _listeners = listeners;
    }

    public synchronized void removeListener(InstanceLifecycleListener
        listener) {
        Map listeners = new LinkedHashMap(_listeners);
        listeners.remove(listener);
        _listeners = listeners;
    }

    public boolean hasListeners() {
        return !_listeners.isEmpty();
    }

    /**
     * Fire an event of the given type for the given instance to the
     * listeners of its class: the pre callback if pre is true, else the
     * post callback. Listener exceptions pass to the caller.
     */
    public void fireEvent(Object pc, int type, boolean pre) {
        // Built lazily at most once and shared by every matching listener. It is never built when
        // nothing matches.
        InstanceLifecycleEvent ev = null;
        Map.Entry entry;
        for (Iterator itr = _listeners.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            if (!handles(entry.getKey(), type)
                || !accepts((Class[]) entry.getValue(), pc.getClass()))
                continue;
            if (ev == null)
                ev = new InstanceLifecycleEvent(pc, type);
            // A listener exception ends the loop, so later listeners miss the event.
            fire(entry.getKey(), ev, pre);
        }
    }

    private static boolean accepts(Class[] classes, Class cls) {
        // Null classes match every instance; an empty array matches none.
        if (classes == null)
            return true;
        for (int i = 0; i < classes.length; i++)
            if (classes[i].isAssignableFrom(cls))
                return true;
        return false;
    }

    private static boolean handles(Object listener, int type) {
        switch (type) {
            case InstanceLifecycleEvent.CREATE:
                return listener instanceof CreateLifecycleListener;
            case InstanceLifecycleEvent.LOAD:
                return listener instanceof LoadLifecycleListener;
            case InstanceLifecycleEvent.STORE:
                return listener instanceof StoreLifecycleListener;
            case InstanceLifecycleEvent.CLEAR:
                return listener instanceof ClearLifecycleListener;
            case InstanceLifecycleEvent.DELETE:
                return listener instanceof DeleteLifecycleListener;
            case InstanceLifecycleEvent.DIRTY:
                return listener instanceof DirtyLifecycleListener;
            case InstanceLifecycleEvent.DIRTY_FLUSHED:
                return listener instanceof DirtyFlushedLifecycleListener;
            // Unknown types match no listener, so the default branch of fire only ever sees
            // DIRTY_FLUSHED.
            default:
                return false;
        }
    }

    /**
     * Create and load events have only a post callback.
     */
    private static void fire(Object listener, InstanceLifecycleEvent ev,
        boolean pre) {
        // A pre call for CREATE or LOAD does nothing.
        switch (ev.getEventType()) {
            case InstanceLifecycleEvent.CREATE:
                if (!pre)
                    ((CreateLifecycleListener) listener).postCreate(ev);
                break;
            case InstanceLifecycleEvent.LOAD:
                if (!pre)
                    ((LoadLifecycleListener) listener).postLoad(ev);
                break;
            case InstanceLifecycleEvent.STORE:
                if (pre)
                    ((StoreLifecycleListener) listener).preStore(ev);
                else
                    ((StoreLifecycleListener) listener).postStore(ev);
                break;
            case InstanceLifecycleEvent.CLEAR:
                if (pre)
                    ((ClearLifecycleListener) listener).preClear(ev);
                else
                    ((ClearLifecycleListener) listener).postClear(ev);
                break;
            case InstanceLifecycleEvent.DELETE:
                if (pre)
                    ((DeleteLifecycleListener) listener).preDelete(ev);
                else
                    ((DeleteLifecycleListener) listener).postDelete(ev);
                break;
            case InstanceLifecycleEvent.DIRTY:
                if (pre)
                    ((DirtyLifecycleListener) listener).preDirty(ev);
                else
                    ((DirtyLifecycleListener) listener).postDirty(ev);
                break;
            default:
                if (pre)
                    ((DirtyFlushedLifecycleListener) listener).
                        preDirtyFlushed(ev);
                else
                    ((DirtyFlushedLifecycleListener) listener).
                        postDirtyFlushed(ev);
        }
    }
}
