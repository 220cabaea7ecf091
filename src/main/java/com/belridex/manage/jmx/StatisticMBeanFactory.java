package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.manage.Statistic;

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
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

/**
 * Makes MBeans of statistics: a read-only attribute "Value" and the
 * statistic's notifications.
 */
public class StatisticMBeanFactory {

    public static DynamicMBean createStatisticMBean (Statistic stat,
        Configuration conf) {
        // Each call gives a new MBean that reads the statistic directly, so its values are always
        // current.
        return new StatisticMBean (stat);
    }

    private static class StatisticMBean
        implements DynamicMBean, NotificationBroadcaster {

        private final Statistic _stat;

        public StatisticMBean (Statistic stat) {
            _stat = stat;
        }

        public Object getAttribute (String name)
            throws AttributeNotFoundException {
            if (!"Value".equals (name))
                throw new AttributeNotFoundException (name);
            // Read from the statistic on every call; nothing is cached.
            return new Double (_stat.getValue ());
        }

        public void setAttribute (Attribute attr)
            throws AttributeNotFoundException {
            // The value is read-only, so any write is reported as an unknown attribute rather than
            // as a bad value.
            throw new AttributeNotFoundException (attr.getName ());
        }

        public AttributeList getAttributes (String[] names) {
            AttributeList list = new AttributeList ();
            for (int i = 0; i < names.length; i++)
                if ("Value".equals (names[i]))
                    list.add (new Attribute (names[i],
                        new Double (_stat.getValue ())));
            return list;
        }

        public AttributeList setAttributes (AttributeList attrs) {
            // Nothing can be set, so the result is always empty.
            return new AttributeList ();
        }

        public Object invoke (String name, Object[] params, String[] sig)
            throws ReflectionException {
            // There are no operations; every invocation fails this way.
            throw new ReflectionException (new NoSuchMethodException (name));
        }

        public MBeanInfo getMBeanInfo () {
            return new MBeanInfo (getClass ().getName (),
                _stat.getDescription (), new MBeanAttributeInfo[]{
                new MBeanAttributeInfo ("Value", Double.class.getName (),
                    _stat.getDescription (), true, false, false) },
                new MBeanConstructorInfo[0], new MBeanOperationInfo[0],
                getNotificationInfo ());
        }

        public void addNotificationListener (NotificationListener listener,
            NotificationFilter filter, Object handback) {
            // Listeners go straight to the statistic, so they get its notifications with its own
            // source and type.
            _stat.addNotificationListener (listener, filter, handback);
        }

        public void removeNotificationListener (NotificationListener l)
            throws ListenerNotFoundException {
            _stat.removeNotificationListener (l);
        }

        public MBeanNotificationInfo[] getNotificationInfo () {
            // Passed through unchanged because the statistic's info description carries the chart
            // keys.
            return _stat.getNotificationInfo ();
        }
    }
}
