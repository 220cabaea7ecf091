package com.belridex.profile;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Exports the agent's data to a file at a fixed interval and once more on
 * close. The file is the base name plus ".prof"; with unique names the
 * time of the export is added to the base name.
 */
public class ProfilingInterfaceTimedExport
    implements ProfilingInterface {

    private ProfilingAgent _agent;
    /**
     * One minute: 60 * 1000 = 60000 ms, used as both the first delay and the period.
     */
    private long _interval = 60 * 1000;
    private String _basename = "profile";
    private boolean _unique = false;
    private Timer _timer;

    public void setIntervalMillis (long millis) {
        _interval = millis;
    }

    public void setBasename (String basename) {
        _basename = basename;
    }

    public void setUniqueNames (boolean unique) {
        _unique = unique;
    }

    /**
     * The version string written with each export.
     */
    public String getVersionString () {
        // An unknown implementation version becomes the text "null" instead of null.
        return String.valueOf (getClass ().getPackage ()
            .getImplementationVersion ());
    }

    public void setProfilingAgent (ProfilingAgent agent) {
        _agent = agent;
    }

    public void init () {
    }

    public synchronized void run () {
        // A daemon timer, so scheduled exports never keep the JVM alive; run returns at once, as
        // the interface requires.
        _timer = new Timer (true);
        _timer.schedule (new TimerTask () {
            public void run () {
                export ();
            }
        }, _interval, _interval);
    }

    public synchronized void close () {
        if (_timer != null)
            _timer.cancel ();
        _timer = null;
        // The final export runs even if run was never called.
        export ();
    }

    /**
     * Write the agent's data now; return the file written, or null if
     * there is no agent or the export failed.
     */
    public File export () {
        // Only the in-memory agent can be exported; a null agent also fails this test.
        if (!(_agent instanceof ProfilingAgentImpl))
            return null;
        String name = _basename;
        // With unique names each export gets its own file, such as profile-<millis>.prof;
        // otherwise every export overwrites profile.prof.
        if (_unique)
            name += "-" + System.currentTimeMillis ();
        File file = new File (name + ".prof");
        try {
            ProfilingIO.exportAgent (getVersionString (), null,
                (ProfilingAgentImpl) _agent, file);
            return file;
        } catch (ProfilingExportException pee) {
            pee.printStackTrace ();
            return null;
        }
    }
}
