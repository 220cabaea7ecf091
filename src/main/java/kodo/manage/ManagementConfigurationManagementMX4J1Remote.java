/*
 * Loads a remote JMX adaptor by class name when constructed, binds it to the MBean server in
 * initManagement, and closes it in closeManagement. Host, port and JNDI name reach the adaptor
 * through reflection, by looking up a one-argument setter on the loaded class, so this class never
 * refers to that implementation type directly. If loading fails, the adaptor field stays null and
 * the three setters return without effect.
 */
package kodo.manage;

import com.belridex.manage.jmx.remote.RemoteJMXAdaptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanServer;

import serp.util.Localizer;

/**
 * Base management configuration for MX4J managed remote JMX impl. Requires
 * the MX4J remote jmx support libraries in the classpath.
 *
 */
public class ManagementConfigurationManagementMX4J1Remote 
    extends ManagementConfigurationManagement {
	
	private static final Localizer _loc = 
		Localizer.forPackage(ManagementConfigurationManagementMX4J1Remote.class);

    private static final String _adaptorClassName = 
        "com.belridex.manage.jmx.remote.mx4j1.MX4JRemoteJMXAdaptorImpl";

    private RemoteJMXAdaptor _adaptor;

    /**
     * Any failure of Class.forName or newInstance is logged as a warning and not rethrown, so
     * construction always completes.
     */
    public ManagementConfigurationManagementMX4J1Remote() {
        try {
            Class adaptorClass =
                Class.forName (_adaptorClassName);
            _adaptor = (RemoteJMXAdaptor)adaptorClass.newInstance(); 
        } catch (Exception e) {
            _conf.getLog("com.belridex.Manage")
            	 .warn(_loc.get("cant-instantiate-exception"), e);
        }
    }

    public void initManagement(MBeanServer server)
        throws Exception {
        // The superclass setup runs first; the adaptor then gets the server before init is called
        // on it.
        super.initManagement(server);
        _adaptor.setMBeanServer(server);
        _adaptor.init();
    }

    public void closeManagement() {
        _adaptor.close();
    }

    /**
     * Set the host for the remote adaptor.
     */
    public void setHost(String host) {
        setParameter("setHost", String.class, host);
    }

    /**
     * Set the port for the remote adaptor.
     */
    public void setPort(int port) {
        // getMethod needs int.class to match a setPort(int) signature; invoke unboxes the Integer
        // argument back to an int.
        setParameter("setPort", int.class, new Integer(port));
    }

    /**
     * Set the JNDI name for the remote adaptor.
     */
    public void setJNDIName(String jndiName) {
        setParameter("setJNDIName", String.class, jndiName);
    }

    /**
     * Resolves the adaptor class by name again, finds the public method with exactly one parameter
     * of the given type, and invokes it on the adaptor. A missing method, an access problem or an
     * exception thrown by the setter is logged with the method name and value, then swallowed.
     */
    private void setParameter(String methName, Class cls, Object val) {
        if (_adaptor == null)
            return;
        try {
            Class adaptorClass =
                Class.forName (_adaptorClassName);
            Method meth = adaptorClass.getMethod(methName, new Class[]{cls});
            meth.invoke(_adaptor, new Object[]{val});
        } catch (Exception e) {
            _conf.getLog("com.belridex.Manage")
            	 .warn(_loc.get("param-set-exception", methName, val), e);
        }
    }

    public Collection getPlugins() {
        Collection c = new ArrayList();
        c.addAll (super.getPlugins());
        // The adaptor is listed after every superclass plugin.
        c.add (_adaptor);
        return c;
    }
}
