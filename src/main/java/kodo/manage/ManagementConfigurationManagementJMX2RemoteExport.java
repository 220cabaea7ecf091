package kodo.manage;

/**
 * Remote JMX management that also exports profiling results to a file on
 * disk on a timed interval.
 */
public class ManagementConfigurationManagementJMX2RemoteExport
    extends ManagementConfigurationManagementJMX2Remote {

    /**
     * Profiling output goes to files on disk; the setters below only forward to this
     * configuration.
     */
    private ManagementConfigurationProfilingExport
        _profConfig = new ManagementConfigurationProfilingExport();

    /**
     * Always returns the same instance, so setter values are kept.
     */
    public ManagementConfigurationProfiling getProfConfig() {
        // Returned as the base profiling type, so callers reach the file export settings only
        // through the setters below.
        return _profConfig;
    }

    /**
     * Set the interval between data dumps in milliseconds
     */
    public void setIntervalMillis(long millis) {
        // No range check here; the value goes unchanged to the export configuration.
        _profConfig.setIntervalMillis(millis);
    }

    /**
     * Set the basename to include in the file(s) produced.
     */
    public void setBasename(String basename) {
        _profConfig.setBasename(basename);
    }

    /**
     * Set whether the file names produced are unique.
     */
    public void setUniqueNames(boolean unique) {
        _profConfig.setUniqueNames(unique);
    }
}
