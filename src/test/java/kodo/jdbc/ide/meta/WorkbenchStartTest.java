package kodo.jdbc.ide.meta;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import kodo.jdbc.ide.meta.wizard.StartUpWizard;
import kodo.jdbc.ide.schema.ForeignKeyComponent;
import kodo.jdbc.ide.schema.SchemaActionSelect;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Starts the workbench without a licence key, and opens the demo mains of
 * its screens. Each runs in its own JVM through {@link #main}, which prints
 * every window shown with its texts and then closes it.
 */
public class WorkbenchStartTest {

    /**
     * Runs in the child JVM that run starts. It calls the main of the class named by args[0] with
     * an empty argument array. Every 500 ms it prints each showing window as "shown: <title> ::
     * <texts>" and disposes it, so modal dialogs return and the demo goes on.
     */
    public static void main (String[] args)
        throws Exception {
        // The thread only ends if interrupted. It sleeps before its first pass, so a window shown
        // within 500 ms of start is still caught on the next pass.
        Thread closer = new Thread () {
            public void run () {
                while (true) {
                    try {
                        Thread.sleep (500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Window[] windows = Window.getWindows ();
                    for (int i = 0; i < windows.length; i++) {
                        if (!windows[i].isShowing ())
                            continue;
                        StringBuffer buf = new StringBuffer ();
                        texts (windows[i], buf);
                        System.out.println ("shown: " + title (windows[i])
                            + " :: " + buf);
                        windows[i].dispose ();
                    }
                }
            }
        };
        // As a daemon it does not keep the JVM alive once the demo and its other threads are done.
        closer.setDaemon (true);
        closer.start ();
        Class.forName (args[0]).getMethod ("main",
            new Class[]{ String[].class }).invoke (null,
            new Object[]{ new String[0] });
    }

    /**
     * Windows that are neither Dialog nor Frame print an empty title.
     */
    private static String title (Window w) {
        if (w instanceof Dialog)
            return ((Dialog) w).getTitle ();
        return (w instanceof Frame) ? ((Frame) w).getTitle () : "";
    }

    /**
     * Collects label and text component texts depth first, each followed by " | ". Runs of
     * whitespace in text components become one space, so a window stays on one output line.
     */
    private static void texts (Component c, StringBuffer buf) {
        if (c instanceof JLabel)
            buf.append (((JLabel) c).getText ()).append (" | ");
        if (c instanceof JTextComponent)
            buf.append (((JTextComponent) c).getText ().replaceAll ("\\s+",
                " ")).append (" | ");
        if (c instanceof Container) {
            Component[] kids = ((Container) c).getComponents ();
            for (int i = 0; i < kids.length; i++)
                texts (kids[i], buf);
        }
    }

    /**
     * Run the main of the given class in a new JVM, in a new working and
     * home directory, until it prints a line with the expected text or
     * ends.
     */
    private static String run (Class main, String expect)
        throws Exception {
        File dir = Files.createTempDirectory ("wb").toFile ();
        File out = new File (dir, "out.txt");
        // user.home and the working directory both point at the fresh temp directory. stderr goes
        // into the same file, so stack traces are matched and returned too.
        Process p = new ProcessBuilder (new String[]{
            System.getProperty ("java.home") + "/bin/java",
            "-Duser.home=" + dir, "-cp", System.getProperty
            ("java.class.path"), WorkbenchStartTest.class.getName (),
            main.getName () }).directory (dir).redirectErrorStream (true).
            redirectOutput (out).start ();
        String text = "";
        // Polls at most 120 times 500 ms, about 60 s. It also stops once the expected text is
        // followed by a newline, so its whole line has been written, or once the process ends.
        for (int i = 0; i < 120 && (text.indexOf (expect) == -1 || text.
            indexOf ('\n', text.indexOf (expect)) == -1) && p.isAlive ();
            i++) {
            Thread.sleep (500);
            text = new String (Files.readAllBytes (out.toPath ()));
        }
        // Ends the child whether or not it finished, since a demo may leave windows up.
        p.destroy ();
        // Read again after destroy so output written since the last poll is included.
        return new String (Files.readAllBytes (out.toPath ()));
    }

    /**
     * The wizard comes up; closed without a key, the workbench stops at
     * its licence check with its licence message.
     */
    @Test
    public void testLicenceRefusedAtStart ()
        throws Exception {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        String out = run (KodoWorkbench.class,
            "shown: The application could not be started");
        // The wizard must have been shown first.
        assertTrue (out, out.indexOf ("shown: Welcome") != -1);
        int msg = out.indexOf ("shown: The application could not be started");
        // The licence text is searched only after the start of the failure message.
        assertTrue (out, msg != -1 && out.indexOf
            ("does not allow the workbench to run", msg) != -1);
    }

    @Test
    public void testDemoMains ()
        throws Exception {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        // Each entry is a class with a main, then text that must appear in that main's output.
        Object[][] demos = {
            { StartUpWizard.class, "Result: null" },
            { ExtensionsComponent.class, ":: Predefined" },
            { SchemaActionSelect.class, "Action :---> drop" },
            { ForeignKeyComponent.class, "TEST :: Referenced" },
        };
        for (int i = 0; i < demos.length; i++) {
            String expect = (String) demos[i][1];
            String out = run ((Class) demos[i][0], expect);
            assertTrue (out, out.indexOf (expect) != -1);
        }
    }
}
