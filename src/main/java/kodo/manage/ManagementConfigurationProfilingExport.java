package kodo.manage;

import com.belridex.profile.ProfilingInterface;

import kodo.profile.ProfilingInterfaceTimedExport;

/**
 * Profiling configuration that will write data to disk on a timed interval.
 */
public class ManagementConfigurationProfilingExport
    extends ManagementConfigurationProfilingLocal {

    /**
     * The one interface that getProfilingInterface returns and that every setter below configures.
     */
    private ProfilingInterfaceTimedExport
        iface = new ProfilingInterfaceTimedExport();

    /**
     * Always returns the same instance, so setter values reach the interface in use.
     */
    public ProfilingInterface getProfilingInterface() {
        return iface;
    }

    /**
     * Set the interval between data dumps in milliseconds
     */
    public void setIntervalMillis(long millis) {
        iface.setIntervalMillis(millis);
    }

    /**
     * Set the basename of the file(s) to produce.
     */
    public void setBasename(String basename) {
        iface.setBasename(basename);
    }

    /**
     * Set whether the file names produced are unique.
     */
    public void setUniqueNames(boolean unique) {
        iface.setUniqueNames(unique);
    }
}
