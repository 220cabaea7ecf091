package kodo.manage;

/**
 * Local management configuration whose profiling data is reported
 * through JMX.
 */
public class ManagementConfigurationManagementLocalProfiling
    extends ManagementConfigurationManagementLocal {
    
    /**
     * Profiling data is reported through a JMX agent. The same instance is returned on every call.
     */
    private ManagementConfigurationProfiling
        _profConfig = new ManagementConfigurationProfilingJMX();

    public ManagementConfigurationProfiling getProfConfig() {
        return _profConfig;
    }
}
