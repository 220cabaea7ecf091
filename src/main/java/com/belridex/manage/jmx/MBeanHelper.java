package com.belridex.manage.jmx;

import com.belridex.conf.Configuration;
import com.belridex.log.LogFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import serp.util.Localizer;

/**
 * Registers MBeans under names of the form
 * <code>com.belridex:type=&lt;type&gt;,name=&lt;name&gt;,id=&lt;id&gt;</code>,
 * where the id tells apart the configurations of one JVM. Failures are
 * logged as warnings.
 */
public class MBeanHelper {

    private static final Localizer _loc = Localizer.forPackage
        (MBeanHelper.class);

    public static final String DOMAIN = "com.belridex";

    /**
     * Register the provider's MBean; see
     * {@link #register(Object,String,String,MBeanServer,LogFactory,Configuration)}.
     */
    public static ObjectName register (MBeanProvider provider,
        MBeanServer server, LogFactory logFactory, Configuration conf) {
        return register (provider.getMBean (), provider.getMBeanType (),
            provider.getMBeanName (), server, logFactory, conf);
    }

    /**
     * Register the MBean with the server. Return its name, or null if
     * there is no server or the registration failed.
     */
    public static ObjectName register (Object mbean, String type,
        String name, MBeanServer server, LogFactory logFactory,
        Configuration conf) {
        // A missing server or MBean is not a failure: nothing is logged and null is returned.
        if (server == null || mbean == null)
            return null;
        try {
            StringBuffer buf = new StringBuffer (DOMAIN).append (":type=")
                .append (value (type));
            if (name != null)
                buf.append (",name=").append (value (name));
            // The identity hash keeps configurations sharing a server apart under the same type
            // and name; it is not guaranteed unique, and a clash ends in the logged failure.
            if (conf != null)
                buf.append (",id=").append (System.identityHashCode (conf));
            ObjectName objName = new ObjectName (buf.toString ());
            server.registerMBean (mbean, objName);
            return objName;
        } catch (Exception e) {
            logFactory.getLog ("com.belridex.Manage").warn
                (_loc.get ("register-failed", type, name), e);
            return null;
        }
    }

    private static String value (String s) {
        // Only values holding a character special in object names are quoted; plain values stay
        // unquoted in the name.
        for (int i = 0; i < s.length (); i++)
            if (",=:\"*?\n".indexOf (s.charAt (i)) != -1)
                return ObjectName.quote (s);
        return s;
    }
}
