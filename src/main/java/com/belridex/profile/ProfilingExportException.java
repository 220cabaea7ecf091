package com.belridex.profile;

/**
 * Thrown when the data of a profiling agent cannot be exported.
 */
public class ProfilingExportException
    extends Exception {

    /**
     * The cause carries the underlying failure, such as the IOException of a write.
     */
    public ProfilingExportException (String msg, Throwable cause) {
        super (msg, cause);
    }
}
