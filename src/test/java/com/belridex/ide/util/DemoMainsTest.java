package com.belridex.ide.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JToolBar;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Runs the demo mains of this package, closing the windows they open.
 */
public class DemoMainsTest
{
    /**
     * Runs the main on a thread, disposing each dialog it shows until it
     * returns; returns what it printed and the number of dialogs closed.
     */
    static Object[] runClosingDialogs (final Runnable main)
        throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // System.out is redirected to capture what the main prints; autoflush keeps the buffer
        // current.
        System.setOut (new PrintStream (out, true));
        int closed = 0;
        try
        {
            Thread t = new Thread (main);
            t.start ();
            // A 20 s deadline bounds the polling.
            long end = System.currentTimeMillis () + 20000;
            while (t.isAlive () && System.currentTimeMillis () < end)
            {
                Thread.sleep (300);
                Window[] windows = Window.getWindows ();
                for (int i = 0; i < windows.length; i++)
                {
                    if (windows[i] instanceof Dialog && windows[i].isShowing ())
                    {
                        windows[i].dispose ();
                        closed++;
                    }
                }
            }
            t.join (1000);
            // The assertion sits inside the try, so System.out is restored even when it fails.
            assertFalse (t.isAlive ());
        }
        finally
        {
            // Restored in all cases, or later tests would print into the buffer.
            System.setOut (old);
        }
        return new Object[] { out.toString (), new Integer (closed) };
    }

    @Test
    public void testIdeUtilsListsLookAndFeels ()
        throws Exception
    {
        String out = (String) runClosingDialogs (new Runnable ()
        {
            public void run ()
            {
                IdeUtils.main (new String[0]);
            }
        })[0];
        // The output must begin with the LookAndFeel class name and list the Metal look and feel.
        assertTrue (out, out.startsWith ("javax.swing.LookAndFeel"));
        assertTrue (out, out.indexOf
            ("javax.swing.plaf.metal.MetalLookAndFeel") != -1);
    }

    @Test
    public void testClassIconBuilder ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        Icon icon = ClassIconBuilder.getIconForClass (java.util.List.class);
        assertEquals (16, icon.getIconWidth ());
        // The same instance comes back for the same class, so icons are cached.
        assertSame (icon, ClassIconBuilder.getIconForClass
            (java.util.List.class));
        // A null class gives a null icon.
        assertNull (ClassIconBuilder.getIconForClass (null));

        ClassIconBuilder.main (new String[] { "java.lang.String", "Ab" });
        Frame[] frames = Frame.getFrames ();
        // The last frame is taken as the one the main just opened.
        JFrame frame = (JFrame) frames[frames.length - 1];
        assertTrue (frame.isShowing ());
        // one button for the class, one per letter of the unknown name
        JToolBar bar = (JToolBar) frame.getContentPane ().getComponent (0);
        // "Ab" has two letters, plus one button for String, which makes 3.
        assertEquals (3, bar.getComponentCount ());
        frame.dispose ();
    }

    @Test
    public void testFileUtilsCancelled ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        Object[] res = runClosingDialogs (new Runnable ()
        {
            public void run ()
            {
                FileUtils.main (new String[0]);
            }
        });
        // Closing the file dialog prints "File:null", and exactly one dialog is shown.
        assertEquals ("File:null", ((String) res[0]).trim ());
        assertEquals (new Integer (1), res[1]);
    }

    @Test
    public void testURLLauncherReportsFailure ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        // no browser here: asks for one, then shows the failure
        Object[] res = runClosingDialogs (new Runnable ()
        {
            public void run ()
            {
                try
                {
                    URLLauncher.main (new String[] { "http://localhost/" });
                }
                catch (Exception e)
                {
                    throw new RuntimeException (e);
                }
            }
        });
        // At least two dialogs: one asking for a browser, then one showing the failure.
        assertTrue (((Integer) res[1]).intValue () >= 2);
    }
}
