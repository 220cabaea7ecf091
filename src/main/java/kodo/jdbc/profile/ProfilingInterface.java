/*
 * Supplies the profiling GUI with a single initial category, SQL.
 */
package kodo.jdbc.profile;

/**
 * Profiling interface.
 */
public class ProfilingInterface
    extends kodo.profile.gui.ProfilingInterface {

    public String[] getInitialCategoryNames() {
        return new String[] { "SQL" };
    }
}
