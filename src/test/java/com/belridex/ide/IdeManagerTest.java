package com.belridex.ide;

import com.belridex.conf.Configuration;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.Storage;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Starts an IDE through {@link Ide#main} with a temporary storage
 * directory, then shuts it down.
 */
public class IdeManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder ();

    static class TestIde
        extends Ide
    {
        JComponent container;
        boolean shutdown;

        public String getName ()
        {
            return "Test IDE";
        }

        public ImageIcon getSplashScreen ()
        {
            // A blank 20 by 20 image is enough for the splash screen.
            return new ImageIcon (new BufferedImage (20, 20,
                BufferedImage.TYPE_INT_RGB));
        }

        public void initialize (JComponent container, SplashScreen splash)
        {
            this.container = container;
        }

        public Configuration getConfiguration ()
        {
            return getConfig ();
        }

        protected void shutdown ()
        {
            shutdown = true;
        }
    }

    static class Listener
        implements ShutdownListener
    {
        final boolean allow;
        boolean started;

        Listener (boolean allow)
        {
            this.allow = allow;
        }

        public boolean shutdownStarting ()
        {
            return allow;
        }

        public void shutdownStarted ()
        {
            started = true;
        }
    }

    @Test
    public void testStartStorageAndShutdown ()
        throws Exception
    {
        // Needs a display, so the test is skipped when headless.
        assumeFalse (GraphicsEnvironment.isHeadless ());
        File storage = new File (tmp.getRoot (), "storage");
        File work = new File (tmp.getRoot (), "work");
        TestIde ide = new TestIde ();
        Ide.main (ide, new String[]{ "-storage", storage.getPath (),
            "-directory", work.getPath () });

        IdeManager manager = ide.getManager ();
        // This leaves only the startShutdown calls below to shut the IDE down.
        manager.setShutdownOnClose (false);
        JFrame frame = manager.getFrame ();
        assertTrue (manager.isInitialized ());
        assertTrue (frame.isShowing ());
        assertEquals ("Test IDE", frame.getTitle ());
        assertNotNull (ide.container);
        assertEquals (1, frame.getJMenuBar ().getMenuCount ());
        assertTrue (work.isDirectory ());
        assertEquals (storage, ide.getConfig ().getStorageDirectory ());

        // storage files are written to and read back from the directory
        Storage.forClass (IdeManagerTest.class).setProperty ("key", "value");
        // Each class's storage is a file named after the class with ".storage", in the storage
        // directory.
        File file = new File (storage, IdeManagerTest.class.getName ()
            + ".storage");
        assertEquals ("value", new Storage (file, null).getProperty ("key"));

        // a changed setting is saved to the configuration file
        assertNotNull (ide.getConfig ().getLookAndFeel ());
        ide.getConfig ().setLookAndFeel
            ("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        // The configuration file is written as soon as the setting changes.
        assertTrue (new File (storage, "belridex.properties").isFile ());

        // a listener can veto the shutdown
        Listener veto = new Listener (false);
        manager.addShutdownListener (veto);
        // A false from shutdownStarting vetoes the shutdown: the frame stays up and shutdown() is
        // not called.
        assertFalse (manager.startShutdown ());
        assertTrue (frame.isShowing ());
        assertFalse (ide.shutdown);
        // The veto listener must go, or the next attempt would be vetoed too.
        assertTrue (manager.removeShutdownListener (veto));

        Listener listener = new Listener (true);
        manager.addShutdownListener (listener);
        assertTrue (manager.startShutdown ());
        assertTrue (listener.started);
        assertTrue (ide.shutdown);
        assertFalse (frame.isDisplayable ());
        // The frame reference is cleared later, so this polls up to 50 times 100 ms, about 5 s.
        for (int i = 0; i < 50 && manager.getFrame () != null; i++)
            Thread.sleep (100);
        assertNull (manager.getFrame ());
    }
}
