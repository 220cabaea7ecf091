package com.belridex.manage.jmx;

import com.belridex.log.LogFactoryImpl;
import com.belridex.manage.BucketStatistic;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Statistics registered as one MBean on a local server report their
 * values and send their samples.
 */
public class StatisticMBeanTest {

    @Test
    public void statisticsOnLocalServer ()
        throws Exception {
        BucketStatistic hits = new BucketStatistic ("hits", "Cache Hits",
            "Count", 1, BucketStatistic.TYPE_DELTA, 0);
        // The comma in this description turns into a space in the notification info ("Cache
        // Size"), since a comma would split ObjectName key properties.
        BucketStatistic size = new BucketStatistic ("size", "Cache, Size",
            "Objects", 2, BucketStatistic.TYPE_LAST, 0);
        MultiMBean mbean = new MultiMBean ("Cache", new SubMBean[]{
            new StatisticSubMBean (StatisticMBeanFactory.createStatisticMBean
                (hits, null), hits.getName ()),
            new StatisticSubMBean (StatisticMBeanFactory.createStatisticMBean
                (size, null), size.getName ()) });

        MBeanServer server = MBeanServerFactory.newMBeanServer ();
        // The comma in "a,b" forces the name value to be quoted; unquote gives it back.
        ObjectName name = MBeanHelper.register (mbean, "Cache", "a,b", server,
            new LogFactoryImpl (), null);
        assertEquals ("a,b", ObjectName.unquote (name.getKeyProperty ("name")));

        MBeanNotificationInfo[] notifs = server.getMBeanInfo (name)
            .getNotifications ();
        assertEquals (2, notifs.length);
        // Each notification description is itself an ObjectName string with Description and
        // DrawStyle keys.
        ObjectName desc = new ObjectName (notifs[1].getDescription ());
        assertEquals ("Cache  Size", desc.getKeyProperty ("Description"));
        assertEquals ("2", desc.getKeyProperty ("DrawStyle"));

        final List samples = new ArrayList ();
        NotificationDispatchListener dispatcher =
            new NotificationDispatchListener (server, name);
        dispatcher.addListener (notifs[0], new NotificationListener () {
            public void handleNotification (Notification n, Object hb) {
                samples.addAll ((List) n.getUserData ());
            }
        });
        // Only the hits notifications are activated; size samples reach no listener.
        dispatcher.activateNotificationTypes (notifs[0],
            notifs[0].getNotifTypes ());

        hits.setValue (5);
        hits.setValue (8);
        hits.setValue (9);
        size.setValue (3);
        size.setValue (4);
        // Attributes are addressed as "<sub name>.Value"; a bare "Value" is unknown.
        assertEquals (new Double (9), server.getAttribute (name, "hits.Value"));
        assertEquals (new Double (4), server.getAttribute (name, "size.Value"));
        try {
            server.getAttribute (name, "Value");
            fail ();
        } catch (Exception e) {
        }

        // one sample per change after the first: the changes over the
        // buckets; the size samples are not dispatched
        assertEquals (2, samples.size ());
        // Hits went 0 to 5 to 8 to 9: the sample sent on 8 carries 5, the one sent on 9 carries 3,
        // and the change of 1 is not sent yet.
        assertEquals (new Double (5), ((Number[]) samples.get (0))[1]);
        assertEquals (new Double (3), ((Number[]) samples.get (1))[1]);

        dispatcher.close ();
        // After close no further samples arrive even though hits changes.
        hits.setValue (20);
        assertEquals (2, samples.size ());
        // Registering the same name again gives null rather than an exception.
        assertNull (MBeanHelper.register (mbean, "Cache", "a,b", server,
            new LogFactoryImpl (), null));
    }
}
