/*
 * Extends the base management configuration with a JMX interface plugin. initManagement runs the
 * superclass setup, hands the interface the MBean server and then starts it on its own thread, and
 * getPlugins reports it after the superclass plugins.
 */
package kodo.manage;

import com.belridex.manage.jmx.gui.JMXGui;
import com.belridex.manage.jmx.gui.JMXInterface;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanServer;

/**
 * Base management configuration for the belridex JMX interface.
 */
public class ManagementConfigurationManagementLocal 
    extends ManagementConfigurationManagement {

    private JMXInterface _iface = new JMXGui();

    public ManagementConfigurationManagementLocal() {
    }

    public void initManagement(MBeanServer server)
        throws Exception {
        super.initManagement(server);
        _iface.setMBeanServer(server);
        // The thread is started only after setMBeanServer, so the server is already set when the
        // interface begins running.
        new Thread (_iface).start();
    }

    public Collection getPlugins() {
        Collection c = new ArrayList();
        c.addAll (super.getPlugins());
        c.add (_iface);
        return c;
    }
}
