package kodo.profile;

import com.belridex.profile.ProfilingEvent;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

/**
 * Profiling agent that is also an MBean: it records events like
 * {@link KodoProfilingAgentImpl}, sends each as a notification of type
 * {@link #EVENT} whose message is the event's text, and offers the
 * attribute "EventCount" and the operation "clear".
 */
public class KodoProfilingAgentMBean
    extends KodoProfilingAgentImpl
    implements DynamicMBean, NotificationBroadcaster {

    public static final String EVENT = "profiling.event";

    private final NotificationBroadcasterSupport _notifier =
        new NotificationBroadcasterSupport ();
    /**
     * Sequence number of the notifications, starting at 1 for the first event, guarded by this.
     */
    private long _seq = 0;

    public void handleEvent (ProfilingEvent event) {
        // The event is recorded before its notification goes out.
        super.handleEvent (event);
        long seq;
        // Only the increment is locked; sending runs outside the lock, so listener callbacks do
        // not hold it.
        synchronized (this) {
            seq = ++_seq;
        }
        _notifier.sendNotification (new Notification (EVENT,
            getClass ().getName (), seq, event.getTime (),
            event.toString ()));
    }

    public Object getAttribute (String name)
        throws AttributeNotFoundException {
        if (!"EventCount".equals (name))
            throw new AttributeNotFoundException (name);
        // EventCount is the only attribute; any other name throws.
        return new Integer (getEventCount ());
    }

    public void setAttribute (Attribute attr)
        throws AttributeNotFoundException {
        // No attribute is writable.
        throw new AttributeNotFoundException (attr.getName ());
    }

    public AttributeList getAttributes (String[] names) {
        AttributeList list = new AttributeList ();
        // Unknown names are skipped rather than failing, so the list may be shorter than the names
        // asked for.
        for (int i = 0; i < names.length; i++)
            if ("EventCount".equals (names[i]))
                list.add (new Attribute (names[i],
                    new Integer (getEventCount ())));
        return list;
    }

    public AttributeList setAttributes (AttributeList attrs) {
        // Nothing is writable, so no attribute is ever reported as set.
        return new AttributeList ();
    }

    public Object invoke (String name, Object[] params, String[] sig)
        throws ReflectionException {
        // clear is the only operation; parameters and signature are ignored.
        if (!"clear".equals (name))
            throw new ReflectionException (new NoSuchMethodException (name));
        clear ();
        return null;
    }

    public MBeanInfo getMBeanInfo () {
        // Must stay in step with getAttribute and invoke: one read-only attribute and one
        // operation.
        return new MBeanInfo (getClass ().getName (), "Profiling agent",
            new MBeanAttributeInfo[]{ new MBeanAttributeInfo ("EventCount",
                Integer.class.getName (), "Number of recorded events", true,
                false, false) },
            new MBeanConstructorInfo[0],
            new MBeanOperationInfo[]{ new MBeanOperationInfo ("clear",
                "Forget the recorded events", new MBeanParameterInfo[0],
                "void", MBeanOperationInfo.ACTION) },
            getNotificationInfo ());
    }

    public void addNotificationListener (NotificationListener listener,
        NotificationFilter filter, Object handback) {
        _notifier.addNotificationListener (listener, filter, handback);
    }

    public void removeNotificationListener (NotificationListener listener)
        throws ListenerNotFoundException {
        _notifier.removeNotificationListener (listener);
    }

    public MBeanNotificationInfo[] getNotificationInfo () {
        return new MBeanNotificationInfo[]{ new MBeanNotificationInfo
            (new String[]{ EVENT }, Notification.class.getName (),
            "A profiling event") };
    }
}
