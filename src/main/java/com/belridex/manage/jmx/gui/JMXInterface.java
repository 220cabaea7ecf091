package com.belridex.manage.jmx.gui;

import com.belridex.conf.Configurable;

import javax.management.MBeanServer;

/**
 * A user interface over an MBean server, run on its own thread.
 */
public interface JMXInterface
    extends Runnable, Configurable {

    /**
     * The server whose MBeans this interface shows and acts on.
     */
    public void setMBeanServer (MBeanServer server);
}
