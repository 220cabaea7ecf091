package kodo.manage;

import kodo.profile.gui.ProfilingInterface;

/**
 * Profiling configuration that uses a GUI to display data.
 */
public class ManagementConfigurationProfilingGUI
    extends ManagementConfigurationProfilingLocal {
        
    /**
     * The type is fully qualified because the imported ProfilingInterface is the GUI class with
     * the same simple name.
     */
    private com.belridex.profile.ProfilingInterface iface =
        new ProfilingInterface();

    public com.belridex.profile.ProfilingInterface getProfilingInterface() {
        return iface;
    }
}
