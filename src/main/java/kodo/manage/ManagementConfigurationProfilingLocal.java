package kodo.manage;

import kodo.profile.KodoProfilingAgent;
import kodo.profile.KodoProfilingAgentImpl;

/**
 * Profiling configuration that uses a local profiling agent.
 */
public class ManagementConfigurationProfilingLocal
    extends ManagementConfigurationProfiling {
    /**
     * The local agent is created with the configuration and returned on every call.
     */
    private KodoProfilingAgent agent = new KodoProfilingAgentImpl();

    public KodoProfilingAgent getProfilingAgent() {
        return agent;
    }
}
