package com.belridex.manage.jmx.gui;

import com.belridex.manage.jmx.NotificationDispatchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Keeps one {@link NotificationDispatchListener} per MBean.
 */
public class NotificationDispatchManager {

    private final Map _dispatchers = new HashMap ();

    /**
     * Return the dispatcher of the MBean, creating it if needed.
     */
    public synchronized NotificationDispatchListener get (MBeanServer server,
        ObjectName name) {
        // Keyed by the server's identity hash plus the MBean name, so the same name on different
        // servers gets different dispatchers, and the server's own equals is never consulted.
        List key = new ArrayList (2);
        key.add (new Integer (System.identityHashCode (server)));
        key.add (name);
        NotificationDispatchListener dispatcher =
            (NotificationDispatchListener) _dispatchers.get (key);
        if (dispatcher == null) {
            dispatcher = new NotificationDispatchListener (server, name);
            _dispatchers.put (key, dispatcher);
        }
        return dispatcher;
    }

    /**
     * Stop and forget all dispatchers.
     */
    public synchronized void close () {
        for (Iterator itr = _dispatchers.values ().iterator ();
            itr.hasNext ();) {
            try {
                ((NotificationDispatchListener) itr.next ()).close ();
            } catch (Exception e) {
                // the MBean is gone
            }
        }
        // Cleared even when closing some dispatcher failed, so a later get creates fresh ones.
        _dispatchers.clear ();
    }
}
