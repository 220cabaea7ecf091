package kodo.jdbc.integration.netbeans;

import com.belridex.log.Log;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.openide.windows.InputOutput;

import static org.junit.Assert.*;

/**
 * The logs of the configuration write to the Kodo output tab, above the
 * level of the settings.
 */
public class InputOutputLogImplTest {

    @Test
    public void testLog () throws Exception {
        // At WARN the info line is dropped and the warn and error lines are shown.
        KodoSettings.getDefault ().setLogLevel ("WARN");
        Log log = KodoSettings.getJDBCConfiguration ().getLog ("kodo.Tool");
        InputOutput io = InputOutputLogImpl.getIO (true);
        log.info ("not shown");
        log.warn ("shown");
        log.error ("failed", new IllegalStateException ());
        // Waits for the writes queued on the event thread to reach the tab before it is read.
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
            }
        });
        String err = io.getErr ().toString ();
        assertEquals (-1, err.indexOf ("not shown"));
        assertTrue (err.indexOf ("WARN: shown") != -1);
        assertTrue (err.indexOf ("ERROR: failed") != -1);
        assertTrue (err.indexOf ("Exception: java.lang.IllegalStateException")
            != -1);
        // The settings are shared by all tests, so the level goes back to INFO.
        KodoSettings.getDefault ().setLogLevel ("INFO");
    }
}
