package com.belridex.manage.jmx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Listens to one MBean for the notification types that have been
 * activated and hands each notification to the listeners added for its
 * type.
 */
public class NotificationDispatchListener
    implements NotificationListener {

    private final MBeanServer _server;
    private final ObjectName _name;
    /**
     * Maps each notification type to its listeners in the order added; a listener added twice gets
     * each notification twice.
     */
    private final Map _listeners = new HashMap ();
    private final NotificationFilterSupport _filter =
        new NotificationFilterSupport ();
    private boolean _registered = false;

    public NotificationDispatchListener (MBeanServer server,
        ObjectName name) {
        _server = server;
        _name = name;
    }

    /**
     * Hand notifications of the info's types to the listener.
     */
    public synchronized void addListener (MBeanNotificationInfo info,
        NotificationListener listener) {
        String[] types = info.getNotifTypes ();
        for (int i = 0; i < types.length; i++) {
            List list = (List) _listeners.get (types[i]);
            if (list == null) {
                list = new ArrayList ();
                _listeners.put (types[i], list);
            }
            list.add (listener);
        }
    }

    /**
     * Start listening to the MBean for the given types of the info.
     */
    public synchronized void activateNotificationTypes
        (MBeanNotificationInfo info, String[] types)
        throws Exception {
        // Types accumulate: an enabled type stays in the filter for later calls too.
        for (int i = 0; i < types.length; i++)
            _filter.enableType (types[i]);
        // register again so that remote servers see the new filter
        close ();
        // Registering only after close keeps at most one registration of this listener with the
        // MBean.
        _server.addNotificationListener (_name, this, _filter, null);
        _registered = true;
    }

    /**
     * Stop listening to the MBean.
     */
    public synchronized void close ()
        throws Exception {
        if (!_registered)
            return;
        // Cleared before removing, so this listener counts as unregistered even if the removal
        // throws.
        _registered = false;
        try {
            _server.removeNotificationListener (_name, this);
        } catch (ListenerNotFoundException lnfe) {
        }
    }

    public void handleNotification (Notification n, Object handback) {
        List list;
        synchronized (this) {
            list = (List) _listeners.get (n.getType ());
            if (list == null)
                return;
            // Listeners run on a copy outside the lock, so they may add listeners, and a slow one
            // does not block additions.
            list = new ArrayList (list);
        }
        for (int i = 0; i < list.size (); i++)
            ((NotificationListener) list.get (i)).handleNotification
                (n, handback);
    }
}
