package com.belridex.manage.jmx.remote.jmx2;

import com.belridex.conf.Configuration;
import com.belridex.manage.ManageRuntimeException;
import com.belridex.manage.jmx.remote.RemoteJMXAdaptor;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import serp.util.Localizer;

/**
 * Makes the local MBean server reachable by JMX Remote API (JSR 160)
 * clients at <code>service:jmx:rmi:///jndi/rmi://host:port/jndiName</code>:
 * an RMI registry on the port (started here unless one runs) holds the
 * connector server's stub under the JNDI name.
 */
public class JMX2RemoteJMXAdaptorImpl
    implements RemoteJMXAdaptor {

    private static final Localizer s_loc = Localizer.forPackage
        (JMX2RemoteJMXAdaptorImpl.class);

    private String _host = "localhost";
    private int _port = 1099;
    private String _jndiName = "jmxrmi";
    private MBeanServer _server;
    private JMXConnectorServer _connector;

    public void setHost (String host) {
        _host = host;
    }

    public void setPort (int port) {
        _port = port;
    }

    public void setJNDIName (String jndiName) {
        _jndiName = jndiName;
    }

    /**
     * The address clients connect to.
     */
    public String getServiceURL () {
        return "service:jmx:rmi:///jndi/rmi://" + _host + ":" + _port + "/"
            + _jndiName;
    }

    public void setMBeanServer (MBeanServer mbs) {
        _server = mbs;
    }

    public void setConfiguration (Configuration conf) {
    }

    public void startConfiguration () {
    }

    public void endConfiguration () {
    }

    public void init () {
        try {
            try {
                // A registry already exported on this port, such as one from another adaptor in
                // this JVM, shows up as ExportException and is reused.
                LocateRegistry.createRegistry (_port);
            } catch (ExportException ee) {
                // a registry runs on the port already
            }
            // A null environment takes the connector defaults; start binds the stub in the
            // registry under the JNDI name.
            _connector = JMXConnectorServerFactory.newJMXConnectorServer
                (new JMXServiceURL (getServiceURL ()), null, _server);
            _connector.start ();
        } catch (Exception e) {
            // Cleared so that close after a failed start returns at once.
            _connector = null;
            throw new ManageRuntimeException (s_loc.get ("adaptor-start",
                getServiceURL ()), e);
        }
    }

    public void close () {
        if (_connector == null)
            return;
        try {
            _connector.stop ();
        } catch (Exception e) {
            throw new ManageRuntimeException (s_loc.get ("adaptor-stop",
                getServiceURL ()), e);
        } finally {
            // Cleared even when stop fails, so a second close returns at once.
            _connector = null;
        }
    }
}
