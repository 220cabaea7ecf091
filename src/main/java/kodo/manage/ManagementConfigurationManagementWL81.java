package kodo.manage;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.naming.InitialContext;

import kodo.util.GeneralException;

/**
 * Management through the MBean server of a WebLogic 8.1 server, which
 * its MBean home in JNDI gives.
 */
public class ManagementConfigurationManagementWL81
    extends ManagementConfigurationManagement {

    private static final String MBEAN_HOME = "weblogic.management.server";

    private MBeanServer _server;

    /**
     * Synchronized so the lookup runs at most once; a failed lookup leaves _server null and is
     * retried on the next call.
     */
    public synchronized MBeanServer getMBeanServer () {
        if (_server == null) {
            try {
                Object home = new InitialContext ().lookup (MBEAN_HOME);
                // Through reflection no WebLogic type is referenced; the home only needs a public
                // no-argument getMBeanServer method.
                Method meth = home.getClass ().getMethod ("getMBeanServer",
                    new Class[0]);
                _server = (MBeanServer) meth.invoke (home, new Object[0]);
            } catch (Exception e) {
                throw new GeneralException (e.toString (), e);
            }
        }
        return _server;
    }
}
