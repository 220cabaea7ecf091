/*
 * Base profiling configuration whose profiling interface is supplied by overriding
 * getProfilingInterface, which returns null here. initProfiling gives that interface the agent,
 * then calls init and run in that order; closeProfiling closes it; getPlugins exposes it as the
 * only plugin. When no interface is supplied, each of these does nothing or returns an empty set.
 * The stack style setting goes to the name provider that getExecutionContextNameProvider returns.
 */
package kodo.manage;

import com.belridex.profile.ExecutionContextNameProvider;
import com.belridex.profile.ProfilingInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import kodo.profile.KodoExecutionContextNameProvider;
import kodo.profile.KodoProfilingAgent;

/**
 * Base configuration for profiling.
 *
 */
public abstract class ManagementConfigurationProfiling
    extends AbstractManagementConfiguration{

    private KodoExecutionContextNameProvider helper =
        new KodoExecutionContextNameProvider();

    /**
     * Return the ExecutionContextNameProvider used by this profiling
     * configuration.
     */
    public ExecutionContextNameProvider getExecutionContextNameProvider() {
        return helper;
    }

    public void setStackStyle(String stackStyle) {
        helper.setStackStyle(stackStyle);
    }

    public void initProfiling(KodoProfilingAgent agent) {
        // The interface is fetched again on every call, so a subclass getter is expected to return
        // the same instance each time for init, run and close to reach one object.
        ProfilingInterface profilingInterface = getProfilingInterface();
        if (profilingInterface != null) {
            profilingInterface.setProfilingAgent(agent);
            profilingInterface.init();
            profilingInterface.run();
        }
    }

    public void closeProfiling() {
        ProfilingInterface profilingInterface = getProfilingInterface();
        if (profilingInterface != null)
            profilingInterface.close();
    }

    /**
     * Return the profiling interface as a plugin, if there is one.
     */
    public Collection getPlugins() {
        ProfilingInterface profilingInterface = getProfilingInterface();
        if (profilingInterface != null) {
            Collection c = new ArrayList();
            c.add (profilingInterface);
            return c;
        }
        // Collections.EMPTY_SET is immutable, so callers must not add to the result in this case,
        // unlike the new ArrayList returned above.
        return Collections.EMPTY_SET;
    }

    /**
     * Return the profiling interface of this configuration, or null
     * if none.
     */
    public ProfilingInterface getProfilingInterface() {
        return null;
    }
}
