package com.belridex.manage.jmx.remote.jboss4;

import java.rmi.Remote;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * A remote object that hands the notifications a remote MBean server
 * sends it to a local listener.
 */
public class JBoss4RMINotificationListener
    implements NotificationListener, Remote {

    private final NotificationListener _listener;

    public JBoss4RMINotificationListener (NotificationListener listener) {
        _listener = listener;
    }

    /**
     * Passes each notification and its handback unchanged to the wrapped local listener.
     */
    public void handleNotification (Notification n, Object handback) {
        _listener.handleNotification (n, handback);
    }
}
