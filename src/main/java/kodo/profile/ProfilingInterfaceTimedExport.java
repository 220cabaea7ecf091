/*
 * Timed profiling export whose version string comes from JDOVersion rather than the inherited
 * default.
 */
package kodo.profile;

import kodo.conf.JDOVersion;

/**
 * Overrides the default version string
 */
public class ProfilingInterfaceTimedExport
    extends com.belridex.profile.ProfilingInterfaceTimedExport {
    
    public String getVersionString () {
        return new JDOVersion().toString ();
    }
}
