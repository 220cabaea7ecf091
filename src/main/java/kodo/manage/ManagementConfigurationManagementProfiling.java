package kodo.manage;

/**
 * Base management configuration for management backed by profiling data.
 *
 */
public class ManagementConfigurationManagementProfiling 
    extends ManagementConfigurationManagement {

    /**
     * Reports profiling through a JMX agent. The same instance is returned on every call.
     */
    private ManagementConfigurationProfiling
        _profConfig = new ManagementConfigurationProfilingJMX();

    public ManagementConfigurationManagementProfiling() {
    }

    public ManagementConfigurationProfiling getProfConfig() {
        return _profConfig;
    }
}
