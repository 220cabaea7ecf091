package kodo.manage;

/**
 * Profiling Configuration that exports results of a local profile session to a
 * file on disk on a timed interval.
 */
public class ManagementConfigurationManagementLocalExport
    extends ManagementConfigurationManagementLocal {

    /**
     * Profiling output goes to files on disk; the setters below only forward to this
     * configuration, which passes them on to its timed export interface.
     */
    private ManagementConfigurationProfilingExport
        _profConfig = new ManagementConfigurationProfilingExport();

    /**
     * Always returns the same instance, so values given to the setters are seen by whoever asks
     * for the profiling configuration.
     */
    public ManagementConfigurationProfiling getProfConfig() {
        return _profConfig;
    }

    /**
     * Set the interval between data dumps in milliseconds
     */
    public void setIntervalMillis(long millis) {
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
