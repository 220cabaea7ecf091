package com.belridex.manage.jmx.remote;

import com.belridex.conf.Configurable;

import javax.management.MBeanServer;

/**
 * Establishes communication between a local MBeanServer and an agent
 * residing on another server.
 *
 */
public interface RemoteJMXAdaptor
    extends Configurable
{
    /**
     * Sets the MBeanServer to report events to.
     */
    public void setMBeanServer   (MBeanServer mbs);

    /**
     * Begins the listeners for agents, if any.
     */
    public void init();

    /**
     * Shutter the agent listeners, if any.
     */
    public void close();
}
