package com.belridex.profile;

import com.belridex.conf.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import serp.util.Localizer;

/**
 * Writes the data of a profiling agent to a file: the version string,
 * the configuration properties (or null) and the recorded events, as
 * serialized objects in that order.
 */
public class ProfilingIO {

    private static final Localizer _loc = Localizer.forPackage
        (ProfilingIO.class);

    /**
     * A reader must read the three objects in this order. getEvents gives a snapshot, so recording
     * may go on during the export.
     */
    public static void exportAgent (String version, Configuration conf,
        ProfilingAgentImpl agent, File file)
        throws ProfilingExportException {
        try {
            ObjectOutputStream out = new ObjectOutputStream
                (new FileOutputStream (file));
            try {
                out.writeObject (version);
                out.writeObject ((conf == null) ? null
                    : conf.toProperties (false));
                out.writeObject (agent.getEvents ());
            } finally {
                // Closing in finally releases the file even when a write fails; a failure on close
                // is reported like a write failure.
                out.close ();
            }
        } catch (IOException ioe) {
            throw new ProfilingExportException (_loc.get ("export-failed",
                file), ioe);
        }
    }
}
