package com.belridex.manage.jmx.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Describes the charts of a dashboard: the notifications of all MBeans
 * whose names match a pattern.
 */
public class DashboardChartPanelMetaData {

    private final ObjectName _pattern;

    public DashboardChartPanelMetaData (ObjectName pattern) {
        _pattern = pattern;
    }

    /**
     * The notifications of the matching MBeans of the server. MBeans that
     * go away while they are read are skipped.
     */
    public DashboardNotificationInfo[] getNotificationInfo
        (MBeanServer server) {
        List infos = new ArrayList ();
        // A null pattern would match every MBean of the server.
        for (Iterator itr = server.queryNames (_pattern, null).iterator ();
            itr.hasNext ();) {
            ObjectName name = (ObjectName) itr.next ();
            // Any failure reading one MBean skips only that MBean; the others are still returned.
            try {
                MBeanNotificationInfo[] notifs = server.getMBeanInfo (name)
                    .getNotifications ();
                // One entry per notification info, in the order the MBean lists them.
                for (int i = 0; i < notifs.length; i++)
                    infos.add (new DashboardNotificationInfo (name,
                        notifs[i]));
            } catch (Exception e) {
                // unregistered meanwhile
            }
        }
        return (DashboardNotificationInfo[]) infos.toArray
            (new DashboardNotificationInfo[infos.size ()]);
    }
}
