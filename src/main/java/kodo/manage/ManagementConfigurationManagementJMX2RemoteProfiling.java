package kodo.manage;

/**
 * Remote JMX management whose profiling data is reported through JMX.
 */
public class ManagementConfigurationManagementJMX2RemoteProfiling
    extends ManagementConfigurationManagementJMX2Remote {
    
    /**
     * Profiling data is reported through a JMX agent. The same instance is returned on every call.
     */
    private ManagementConfigurationProfiling
        _profConfig = new ManagementConfigurationProfilingJMX();

    /**
     * Declared as the base profiling type, so callers need not depend on the JMX implementation.
     */
    public ManagementConfigurationProfiling getProfConfig() {
        return _profConfig;
    }
}
