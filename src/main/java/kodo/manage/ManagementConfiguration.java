package kodo.manage;

import com.belridex.manage.jmx.MBeanProvider;
import com.belridex.profile.ExecutionContextNameProvider;

import javax.management.MBeanServer;

import kodo.profile.KodoProfilingAgent;

/**
 * Decides how the runtime is managed and profiled: the MBean server, the
 * profiling agent and the interfaces over them.
 */
public interface ManagementConfiguration {

    /**
     * The MBean server to register MBeans with, or null for none.
     */
    public MBeanServer getMBeanServer ();

    /**
     * The plugins that supply MBeans to register.
     */
    public MBeanProvider[] getMBeanPlugins ();

    /**
     * Start management once the MBeans are registered with the server.
     */
    public void initManagement (MBeanServer server)
        throws Exception;

    /**
     * Ends the management started by initManagement.
     */
    public void closeManagement ();

    /**
     * The profiling agent, or null if profiling is off.
     */
    public KodoProfilingAgent getProfilingAgent ();

    /**
     * Start profiling with the given agent.
     */
    public void initProfiling (KodoProfilingAgent agent);

    /**
     * Ends the profiling started by initProfiling.
     */
    public void closeProfiling ();

    /**
     * The provider naming the execution contexts of profiling events, or
     * null.
     */
    public ExecutionContextNameProvider getExecutionContextNameProvider ();
}
