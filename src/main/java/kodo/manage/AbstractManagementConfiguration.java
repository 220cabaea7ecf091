package kodo.manage;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.manage.jmx.MBeanProvider;
import com.belridex.profile.ExecutionContextNameProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;

import kodo.profile.KodoProfilingAgent;

/**
 * Base management configuration that manages and profiles nothing. Its
 * plugins that are {@link Configurable} are configured with it.
 */
public abstract class AbstractManagementConfiguration
    implements ManagementConfiguration, Configurable {

    /**
     * Null until setConfiguration; endConfiguration passes on whatever is set.
     */
    protected Configuration _conf;

    public void setConfiguration (Configuration conf) {
        _conf = conf;
    }

    public void startConfiguration () {
    }

    public void endConfiguration () {
        // Each Configurable plugin goes through set, start and end, in that order, with this
        // configuration; getPlugins is called afresh each time.
        for (Iterator itr = getPlugins ().iterator (); itr.hasNext ();) {
            Object plugin = itr.next ();
            if (plugin instanceof Configurable) {
                Configurable c = (Configurable) plugin;
                c.setConfiguration (_conf);
                c.startConfiguration ();
                c.endConfiguration ();
            }
        }
    }

    /**
     * The plugins of this configuration, such as its interfaces.
     */
    public Collection getPlugins () {
        // Empty here; subclasses return their plugins, which the lifecycle and getMBeanPlugins
        // both read.
        return Collections.EMPTY_SET;
    }

    public MBeanServer getMBeanServer () {
        // Null means no server, so no MBeans are registered.
        return null;
    }

    /**
     * The plugins that are {@link MBeanProvider}s.
     */
    public MBeanProvider[] getMBeanPlugins () {
        // Keeps the order of getPlugins; an empty array if none provide MBeans.
        List providers = new ArrayList ();
        for (Iterator itr = getPlugins ().iterator (); itr.hasNext ();) {
            Object plugin = itr.next ();
            if (plugin instanceof MBeanProvider)
                providers.add (plugin);
        }
        return (MBeanProvider[]) providers.toArray
            (new MBeanProvider[providers.size ()]);
    }

    public void initManagement (MBeanServer server)
        throws Exception {
    }

    public void closeManagement () {
    }

    public KodoProfilingAgent getProfilingAgent () {
        return null;
    }

    public void initProfiling (KodoProfilingAgent agent) {
    }

    public void closeProfiling () {
    }

    public ExecutionContextNameProvider getExecutionContextNameProvider () {
        return null;
    }
}
