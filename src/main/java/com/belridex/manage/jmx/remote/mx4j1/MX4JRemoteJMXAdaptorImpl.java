package com.belridex.manage.jmx.remote.mx4j1;

import com.belridex.conf.Configuration;
import com.belridex.manage.ManageRuntimeException;
import com.belridex.manage.jmx.remote.RemoteJMXAdaptor;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

import mx4j.adaptor.rmi.jrmp.JRMPAdaptor;

import serp.util.Localizer;

/**
 * Makes the local MBean server reachable by MX4J RMI connectors: an RMI
 * registry on the port (started here unless one runs) holds the MX4J
 * JRMP adaptor under the JNDI name.
 */
public class MX4JRemoteJMXAdaptorImpl
    implements RemoteJMXAdaptor {

    private static final Localizer s_loc = Localizer.forPackage
        (MX4JRemoteJMXAdaptorImpl.class);

    private String _host = "localhost";
    private int _port = 1099;
    private String _jndiName = "jrmp";
    private MBeanServer _server;
    private JRMPAdaptor _adaptor;
    private ObjectName _name;

    public void setHost (String host) {
        _host = host;
    }

    public void setPort (int port) {
        _port = port;
    }

    public void setJNDIName (String jndiName) {
        _jndiName = jndiName;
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
                // A registry already exported on this port shows up as ExportException and is
                // reused.
                LocateRegistry.createRegistry (_port);
            } catch (ExportException ee) {
                // a registry runs on the port already
            }
            _adaptor = new JRMPAdaptor ();
            _adaptor.setJNDIName (_jndiName);
            // These point the adaptor at the registry started or found above, so it binds there
            // under the JNDI name.
            _adaptor.putJNDIProperty (Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.rmi.registry.RegistryContextFactory");
            _adaptor.putJNDIProperty (Context.PROVIDER_URL,
                "rmi://" + _host + ":" + _port);
            // The name is quoted so JNDI names holding commas, colons or equals signs still form a
            // valid ObjectName; jrmp gives Adaptor:protocol=JRMP,name="jrmp".
            _name = new ObjectName ("Adaptor:protocol=JRMP,name="
                + ObjectName.quote (_jndiName));
            // Registered before start; close stops it first and then unregisters it under this
            // same name.
            _server.registerMBean (_adaptor, _name);
            _adaptor.start ();
        } catch (Exception e) {
            throw new ManageRuntimeException (s_loc.get ("adaptor-start",
                _jndiName), e);
        }
    }

    public void close () {
        if (_adaptor == null)
            return;
        try {
            _adaptor.stop ();
            _server.unregisterMBean (_name);
        } catch (Exception e) {
            throw new ManageRuntimeException (s_loc.get ("adaptor-stop",
                _jndiName), e);
        } finally {
            // Cleared even when stop or unregister fails, so later calls to close return at once.
            _adaptor = null;
        }
    }
}
