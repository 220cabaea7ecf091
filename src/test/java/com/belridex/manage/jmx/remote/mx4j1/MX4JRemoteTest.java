package com.belridex.manage.jmx.remote.mx4j1;

import com.belridex.log.LogFactoryImpl;
import com.belridex.manage.ManageRuntimeException;

import java.net.ServerSocket;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;

import mx4j.connector.rmi.jrmp.JRMPConnector;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * A local MBean server exported by the adaptor is used through the
 * remote proxy.
 */
public class MX4JRemoteTest {

    @Test
    public void proxyReachesExportedServer ()
        throws Exception {
        // the adaptor needs the MX4J core classes at run time
        assumeNotNull (getClass ().getClassLoader ().getResource
            ("mx4j/loading/RepositoryClassLoader.class"));
        // Port 0 asks for any free port; the socket is closed so the adaptor can bind that port.
        ServerSocket free = new ServerSocket (0);
        int port = free.getLocalPort ();
        free.close ();

        MBeanServer server = MBeanServerFactory.newMBeanServer ();
        MX4JRemoteJMXAdaptorImpl adaptor = new MX4JRemoteJMXAdaptorImpl ();
        adaptor.setPort (port);
        adaptor.setJNDIName ("test");
        adaptor.setMBeanServer (server);
        // The connector reaches the adaptor through the RMI registry on that port under the JNDI
        // name "test".
        adaptor.init ();
        JRMPConnector connector = new JRMPConnector ();
        try {
            Hashtable env = new Hashtable ();
            // The RMI registry JNDI provider of the JDK.
            env.put (Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.rmi.registry.RegistryContextFactory");
            env.put (Context.PROVIDER_URL, "rmi://localhost:" + port);
            connector.connect ("test", env);
            MBeanServer proxy = new MX4JRemoteMBeanServerProxy
                (connector.getRemoteMBeanServer (),
                new LogFactoryImpl ().getLog ("test"));

            // Same count and same delegate id show the proxy talks to this server, not another
            // one.
            assertEquals (server.getMBeanCount (), proxy.getMBeanCount ());
            ObjectName delegate = new ObjectName
                ("JMImplementation:type=MBeanServerDelegate");
            assertTrue (proxy.isRegistered (delegate));
            assertEquals (server.getAttribute (delegate, "MBeanServerId"),
                proxy.getAttribute (delegate, "MBeanServerId"));
            try {
                // getDomains is not supported through the proxy and throws ManageRuntimeException.
                proxy.getDomains ();
                fail ();
            } catch (ManageRuntimeException mre) {
            }
        } finally {
            // Closed in finally, connector first, so the port is released even when an assertion
            // fails.
            connector.close ();
            adaptor.close ();
        }
    }
}
