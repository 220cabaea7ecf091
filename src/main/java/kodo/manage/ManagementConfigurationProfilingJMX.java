package kodo.manage;

import kodo.profile.KodoProfilingAgent;
import kodo.profile.KodoProfilingAgentMBean;

/**
 * Profiling configuration that reports data through a JMX MBean agent.
 */
public class ManagementConfigurationProfilingJMX
    extends ManagementConfigurationProfiling {
    
    /**
     * The MBean agent is created with the configuration and returned on every call.
     */
    private KodoProfilingAgent agent = new KodoProfilingAgentMBean();
    
    public KodoProfilingAgent getProfilingAgent() {
        return agent;
    }
}
