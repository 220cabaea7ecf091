package com.belridex.manage.jmx.gui;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

/**
 * A notification shown on a dashboard, with the MBean that sends it.
 */
public class DashboardNotificationInfo {

    /**
     * Kept because a notification info alone does not say which MBean sends it.
     */
    private final ObjectName _name;
    private final MBeanNotificationInfo _info;

    public DashboardNotificationInfo (ObjectName name,
        MBeanNotificationInfo info) {
        _name = name;
        _info = info;
    }

    public ObjectName getMBeanObjectName () {
        return _name;
    }

    public MBeanNotificationInfo getMBeanNotificationInfo () {
        return _info;
    }
}
