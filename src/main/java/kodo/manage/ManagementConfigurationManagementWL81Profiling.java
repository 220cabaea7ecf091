package kodo.manage;

/**
 * Management configuration whose profiling data is reported through JMX.
 */
public class ManagementConfigurationManagementWL81Profiling
    extends ManagementConfigurationManagementWL81 {
    
    /**
     * Profiling data is reported through a JMX agent. The same instance is returned on every call.
     */
    private ManagementConfigurationProfiling
        _profConfig = new ManagementConfigurationProfilingJMX();

    public ManagementConfigurationProfiling getProfConfig() {
        return _profConfig;
    }
}
