package kodo.manage;

import com.belridex.conf.PluginValue;

import java.net.ServerSocket;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;

import kodo.conf.JDOConfigurationImpl;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The jmx2-remote-mgmt setting makes the MBean server reachable through a
 * JMX Remote API connector.
 */
public class ManagementConfigurationJMX2RemoteTest {

    @Test
    public void connectorSeesRegisteredMBean ()
        throws Exception {
        // Binding port 0 makes the OS pick a free port. It is closed again so that the connector
        // can bind it, and another process could take it in between.
        ServerSocket free = new ServerSocket (0);
        int port = free.getLocalPort ();
        free.close ();
        JDOConfigurationImpl conf = new JDOConfigurationImpl ();
        conf.setManagementConfiguration ("jmx2-remote-mgmt(Host=127.0.0.1, "
            + "Port=" + port + ", JNDIName=test)");
        // built as the configuration builds it, behind its licence check
        ManagementConfiguration mc = (ManagementConfiguration)
            ((PluginValue) conf.getValue ("kodo.ManagementConfiguration"))
            .instantiate (ManagementConfiguration.class, conf);
        MBeanServer server = mc.getMBeanServer ();
        ObjectName name = new ObjectName ("test:type=Timer,port=" + port);
        server.registerMBean (new Timer (), name);
        // The connector URL below repeats the host, port and JNDI name given in the configuration
        // string.
        mc.initManagement (server);
        JMXConnector connector = JMXConnectorFactory.connect (new JMXServiceURL
            ("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/test"));
        // The connector is closed before management shuts down, and the MBean is unregistered so
        // that its name is free again.
        try {
            assertTrue (connector.getMBeanServerConnection ()
                .isRegistered (name));
        } finally {
            connector.close ();
            mc.closeManagement ();
            server.unregisterMBean (name);
        }
    }
}
