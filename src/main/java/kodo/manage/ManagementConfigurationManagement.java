package kodo.manage;

import com.belridex.profile.ExecutionContextNameProvider;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import kodo.profile.KodoProfilingAgent;

/**
 * Management through the first MBean server of the JVM, created if there
 * is none. Profiling is left to the configuration that
 * {@link #getProfConfig} returns, if any.
 */
public class ManagementConfigurationManagement
    extends AbstractManagementConfiguration {

    /**
     * Made on first request and kept; guarded by the synchronized getter.
     */
    private MBeanServer _server;

    /**
     * The profiling configuration; none by default.
     */
    public ManagementConfigurationProfiling getProfConfig () {
        return null;
    }

    public synchronized MBeanServer getMBeanServer () {
        if (_server == null) {
            // Takes the first server any code in the JVM has registered with the factory;
            // createMBeanServer keeps a reference, so later searches find the one made here.
            ArrayList servers = MBeanServerFactory.findMBeanServer (null);
            _server = servers.isEmpty ()
                ? MBeanServerFactory.createMBeanServer ()
                : (MBeanServer) servers.get (0);
        }
        return _server;
    }

    /**
     * The profiling configuration, if any.
     */
    public Collection getPlugins () {
        // A new collection each call, holding the profiling configuration only when there is one.
        Collection c = new ArrayList ();
        if (getProfConfig () != null)
            c.add (getProfConfig ());
        return c;
    }

    public KodoProfilingAgent getProfilingAgent () {
        // With no profiling configuration every profiling method gives null or does nothing.
        return (getProfConfig () == null) ? null
            : getProfConfig ().getProfilingAgent ();
    }

    public void initProfiling (KodoProfilingAgent agent) {
        if (getProfConfig () != null)
            getProfConfig ().initProfiling (agent);
    }

    public void closeProfiling () {
        if (getProfConfig () != null)
            getProfConfig ().closeProfiling ();
    }

    public ExecutionContextNameProvider getExecutionContextNameProvider () {
        return (getProfConfig () == null) ? null
            : getProfConfig ().getExecutionContextNameProvider ();
    }
}
