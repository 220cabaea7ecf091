package kodo.manage;

import com.belridex.manage.jmx.remote.jmx2.JMX2RemoteJMXAdaptorImpl;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanServer;

/**
 * Base management configuration for remote JMX through the JMX Remote API
 * (JSR 160), which the JDK provides.
 */
public class ManagementConfigurationManagementJMX2Remote
    extends ManagementConfigurationManagement {

    private final JMX2RemoteJMXAdaptorImpl _adaptor =
        new JMX2RemoteJMXAdaptorImpl ();

    public void initManagement (MBeanServer server)
        throws Exception {
        // The adaptor needs the server before init.
        super.initManagement (server);
        _adaptor.setMBeanServer (server);
        _adaptor.init ();
    }

    public void closeManagement () {
        // Closes the adaptor started in initManagement.
        _adaptor.close ();
    }

    /**
     * Set the host for the remote adaptor.
     */
    public void setHost (String host) {
        _adaptor.setHost (host);
    }

    /**
     * Set the port for the remote adaptor.
     */
    public void setPort (int port) {
        _adaptor.setPort (port);
    }

    /**
     * Set the JNDI name for the remote adaptor.
     */
    public void setJNDIName (String jndiName) {
        _adaptor.setJNDIName (jndiName);
    }

    /**
     * The parent's plugins first, then the adaptor.
     */
    public Collection getPlugins () {
        Collection c = new ArrayList ();
        c.addAll (super.getPlugins ());
        // The adaptor comes last, so the parent's plugins are configured and listed before it.
        c.add (_adaptor);
        return c;
    }
}
