package com.belridex.manage.jmx.remote;

import com.belridex.log.Log;

import javax.management.MBeanServer;

/**
 * Creates an MBeanServer connection with a remote notification
 * connection to the local MBeanServer.
 *
 */
public interface RemoteMBeanServerFactory
{
    /**
     * Creates a remote server connection specialized for the named
     * server type.
     *
     * @param serverType the name of the server type
     * @param serverName the true name of the remote server (as determined
     *                   by the remote connection)
     * @param port the port for the remote server
     * @param localLog the log to which to write messages
     *
     * @return the new unconnected remote MBeanServer
     */
    public MBeanServer createRemoteMBeanServer(String serverType,
                                               String serverName,
                                               int port,
                                               Log localLog)
       throws Exception;
    
    /**
     * Creates a default remote server connection.  The reported
     * server may be some valid server name, but it'll not
     * necessarily match the properties exactly.
     *
     * @param serverName the true name of the remote server (as determined
     *                   by the listener)
     * @param port the port for the remote server
     * @param localLog the log to which to write messages
     *
     * @return the new unconnected remote MBeanServer
     */
    public MBeanServer createDefaultRemoteMBeanServer(String serverName,
                                                      int port,
                                                      Log localLog)
       throws Exception;

}
