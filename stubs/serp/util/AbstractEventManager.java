// Small working stand-in for the serp.util.AbstractEventManager utility (not
// served in any available serp version): listeners and event dispatch.
package serp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps listeners and fires events to each of them through
 * {@link #fireEvent(Object, Object)}.
 */
public abstract class AbstractEventManager
{
    private List _listeners = Collections.EMPTY_LIST;

    /**
     * Register a listener; a listener already registered is not added again.
     */
    public synchronized void registerListener (Object listener)
    {
        if (listener == null || _listeners.contains (listener))
            return;
        List listeners = new ArrayList (_listeners);
        listeners.add (listener);
        _listeners = listeners;
    }

    public synchronized boolean removeListener (Object listener)
    {
        if (!_listeners.contains (listener))
            return false;
        List listeners = new ArrayList (_listeners);
        listeners.remove (listener);
        _listeners = listeners;
        return true;
    }

    public synchronized boolean hasListeners ()
    {
        return !_listeners.isEmpty ();
    }

    /**
     * Return an unmodifiable view of the registered listeners.
     */
    public synchronized Collection getListeners ()
    {
        return Collections.unmodifiableList (_listeners);
    }

    /**
     * Fire the given event to all registered listeners.
     */
    public void fireEvent (Object event)
    {
        List listeners;
        synchronized (this)
        {
            listeners = _listeners;
        }
        for (Iterator itr = listeners.iterator (); itr.hasNext ();)
            fireEvent (event, itr.next ());
    }

    /**
     * Deliver the event to one listener.
     */
    protected abstract void fireEvent (Object event, Object listener);
}
