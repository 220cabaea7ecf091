/*
 * Extends local profiling management configuration for JDBC by creating one ProfilingInterface per
 * object and returning that same instance from every getProfilingInterface call.
 */
package kodo.jdbc.manage;

import kodo.jdbc.profile.ProfilingInterface;
import kodo.manage.ManagementConfigurationProfilingLocal;

/**
 * Management configuration for JDBC profiling with a GUI.
 *
 */
public class ManagementConfigurationJDBCProfilingGUI extends ManagementConfigurationProfilingLocal {

    private com.belridex.profile.ProfilingInterface iface = new ProfilingInterface();

    public com.belridex.profile.ProfilingInterface getProfilingInterface () {
        return iface;
    }
}
