package kodo.jdbc.ide.configuration;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Opens the demo mains of this package. They end with System.exit, so
 * each runs in its own JVM through {@link #main}, which closes the
 * dialogs the demo shows.
 */
public class DemoMainsTest
{
    /**
     * Runs the main of the class named first, printing the title of each
     * dialog it shows and then disposing it.
     */
    public static void main (String[] args)
        throws Exception
    {
        // This daemon thread polls every 500 ms, printing the title of each showing dialog and
        // disposing it. Being a daemon, it never keeps the JVM alive.
        Thread closer = new Thread ()
        {
            public void run ()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep (500);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    Window[] windows = Window.getWindows ();
                    for (int i = 0; i < windows.length; i++)
                    {
                        if (windows[i] instanceof Dialog
                            && windows[i].isShowing ())
                        {
                            System.out.println ("shown: "
                                + ((Dialog) windows[i]).getTitle ());
                            windows[i].dispose ();
                        }
                    }
                }
            }
        };
        closer.setDaemon (true);
        closer.start ();
        // The demo's main is called with no arguments. Its own System.exit ends this JVM.
        Class.forName (args[0]).getMethod ("main",
            new Class[]{ String[].class }).invoke (null,
            new Object[]{ new String[0] });
    }

    /**
     * Run the demo of the given class in a new JVM; return its output.
     */
    private static String run (Class demo)
        throws Exception
    {
        File out = File.createTempFile ("demo", ".txt");
        out.deleteOnExit ();
        // The child uses the same java binary and class path as the test JVM, and runs this
        // class's main with the demo's class name.
        Process p = new ProcessBuilder (new String[]{
            System.getProperty ("java.home") + File.separator + "bin"
            + File.separator + "java", "-cp",
            System.getProperty ("java.class.path"),
            DemoMainsTest.class.getName (), demo.getName () })
            .redirectErrorStream (true).redirectOutput (out).start ();
        // This waits up to 60 seconds. destroy stops a child that hung. exitValue is only reached
        // once exited is asserted, since it throws while the process still runs.
        boolean exited = p.waitFor (60, TimeUnit.SECONDS);
        p.destroy ();
        String text = new String (Files.readAllBytes (out.toPath ()));
        assertTrue (text, exited);
        assertEquals (text, 0, p.exitValue ());
        return text;
    }

    @Test
    public void testConfigurationTrees ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        Class[] demos = { WorkbenchConfigurationTree.class,
            KodoConfigurationTree.class };
        for (int i = 0; i < demos.length; i++)
        {
            String out = run (demos[i]);
            // Pre-configuration must be printed before the dialog shows, and Post-configuration
            // after it.
            int pre = out.indexOf ("Pre-configuration:");
            int shown = out.indexOf ("shown: Configuration");
            assertTrue (out, pre != -1 && shown > pre);
            assertTrue (out, out.indexOf ("Post-configuration:") > shown);
        }
    }

    @Test
    public void testConfigurationComponent ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        String out = run (ConfigurationComponent.class);
        assertTrue (out, out.indexOf ("shown: Configuration Test") != -1);
    }
}
