package kodo.manage;

/**
 * Management configuration whose profiling data is reported through JMX.
 */
public class ManagementConfigurationManagementMX4J1RemoteProfiling
    extends ManagementConfigurationManagementMX4J1Remote {
    
    /**
     * Profiling data is reported through a JMX agent. The same instance is returned on every call.
     */
    private ManagementConfigurationProfiling
        _profConfig = new ManagementConfigurationProfilingJMX();

    public ManagementConfigurationProfiling getProfConfig() {
        return _profConfig;
    }
}
