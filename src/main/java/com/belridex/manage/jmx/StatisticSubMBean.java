package com.belridex.manage.jmx;

import javax.management.DynamicMBean;

/**
 * The MBean of one statistic as part of a {@link MultiMBean}, prefixed
 * with the statistic's name.
 */
public class StatisticSubMBean
    extends SubMBean {

    public StatisticSubMBean (DynamicMBean statMBean, String name) {
        // The statistic's name is the prefix, so its attribute reads as <name>.Value.
        super (statMBean, name);
    }
}
