package com.belridex.ide.ui;

import com.belridex.conf.PluginValue;
import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.util.SLabel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Opens the demo components of this package and closes them again.
 */
public class DemoComponentsTest
{
    /**
     * Run the named demo main on the event thread.
     */
    private static void runMain (String demo, final String[] args)
        throws Exception
    {
        final Method main = Class.forName ("com.belridex.ide.ui." + demo)
            .getMethod ("main", new Class[]{ String[].class });
        onEventThread (new Runnable ()
        {
            public void run ()
            {
                try
                {
                    main.invoke (null, new Object[]{ args });
                }
                catch (Exception e)
                {
                    throw new RuntimeException (e);
                }
            }
        });
    }

    /**
     * Run on the event thread, passing on what it throws.
     */
    private static void onEventThread (Runnable r)
        throws Exception
    {
        try
        {
            SwingUtilities.invokeAndWait (r);
        }
        catch (InvocationTargetException ite)
        {
            if (ite.getCause () instanceof Error)
                throw (Error) ite.getCause ();
            throw (Exception) ite.getCause ();
        }
    }

    /**
     * Run the named demo main, disposing each dialog it shows until it
     * returns; return the number of dialogs closed.
     */
    private static int runClosingDialogs (final String demo,
        final String[] args)
        throws Exception
    {
        final Exception[] err = new Exception[1];
        Thread t = new Thread ()
        {
            public void run ()
            {
                try
                {
                    runMain (demo, args);
                }
                catch (Exception e)
                {
                    err[0] = e;
                }
            }
        };
        t.start ();
        int closed = 0;
        for (int i = 0; i < 100 && t.isAlive (); i++)
        {
            Thread.sleep (300);
            Window[] windows = Window.getWindows ();
            for (int j = 0; j < windows.length; j++)
            {
                if (windows[j] instanceof Dialog && windows[j].isShowing ())
                {
                    windows[j].dispose ();
                    closed++;
                }
            }
        }
        t.join (1000);
        assertFalse (demo, t.isAlive ());
        if (err[0] != null)
            throw err[0];
        return closed;
    }

    private static void showAndDispose (JComponent comp)
    {
        JFrame frame = new XFrame ();
        frame.getContentPane ().add (comp);
        frame.pack ();
        frame.setVisible (true);
        assertTrue (comp.isShowing ());
        frame.dispose ();
    }

    @Test
    public void testDialogDemos ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        String[] demos = { "ExceptionPanel", "InfoLabel", "ListPicker",
            "PathPicker", "PropertiesTable", "SQLTextPane", "ClassPicker",
            "MultiPaneComponent" };
        for (int i = 0; i < demos.length; i++)
            assertTrue (demos[i], runClosingDialogs (demos[i],
                new String[]{ "select a from b" }) > 0);
    }

    @Test
    public void testFrameDemos ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        String[] demos = { "ClassTextField", "CloseableTabbedPane",
            "CollapsibleTile" };
        for (int i = 0; i < demos.length; i++)
        {
            Set before = new HashSet (Arrays.asList (Frame.getFrames ()));
            runMain (demos[i], new String[0]);
            Frame[] frames = Frame.getFrames ();
            int shown = 0;
            for (int j = 0; j < frames.length; j++)
            {
                if (!before.contains (frames[j]) && frames[j].isShowing ())
                {
                    frames[j].dispose ();
                    shown++;
                }
            }
            assertEquals (demos[i], 1, shown);
        }
    }

    /**
     * These demo mains exit the VM, so their components are built here.
     */
    @Test
    public void testExitingDemoComponents ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        onEventThread (new Runnable ()
        {
            public void run ()
            {
                exitingDemoComponents ();
            }
        });
    }

    private void exitingDemoComponents ()
    {
        assertNotNull (TreePanel.class.getResource ("TreePanel.java"));
        TreePanel panel = new TreePanel ();
        FormPanel form = new FormPanel ();
        form.addTextField (new SLabel ("Name", "Name"), "Alex", 15);
        JComboBox box = form.addComboBox (new SLabel ("Kind", "Kind"),
            new String[]{ "none", "cascade" }, null);
        assertEquals ("none", box.getSelectedItem ());
        panel.add ("Form", form);
        panel.add ("Table", new AddRemoveTablePanel ());
        showAndDispose (panel);

        PluginValue value = new PluginValue ("foo");
        value.setAliases (new String[]{ "integer", Integer.class.getName () });
        value.setString ("integer");
        showAndDispose (new PluginComboBox ("integer", value,
            getClass ().getClassLoader ()));
        showAndDispose (new PluginComponent (value,
            getClass ().getClassLoader ()));
    }

    @Test
    public void testAddRemoveTableRows ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        onEventThread (new Runnable ()
        {
            public void run ()
            {
                addRemoveTableRows ();
            }
        });
    }

    private void addRemoveTableRows ()
    {
        AddRemoveTable table = new AddRemoveTable (new String[]{ "a", "b",
            "c" });
        table.setRowSelectionInterval (0, 0);
        table.getMoveDownAction ().actionPerformed (null);
        assertEquals (Arrays.asList (new String[]{ "b", "a", "c" }),
            Arrays.asList (table.getSingleColumnData ()));
        table.getMoveUpAction ().actionPerformed (null);
        table.getMoveUpAction ().actionPerformed (null);
        assertEquals (Arrays.asList (new String[]{ "a", "b", "c" }),
            Arrays.asList (table.getSingleColumnData ()));

        // a new empty row is not part of the data until filled in
        table.getAddAction ().actionPerformed (null);
        assertEquals (4, table.getRowCount ());
        assertEquals (3, table.getSingleColumnData ().length);

        table.setRowSelectionInterval (1, 3);
        table.getRemoveAction ().actionPerformed (null);
        assertEquals (Arrays.asList (new String[]{ "a" }),
            Arrays.asList (table.getSingleColumnData ()));
        table.setSingleColumnData (null);
        assertEquals (0, table.getRowCount ());
    }

    @Test
    public void testBeanComponentKeepsStoredProperties ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        onEventThread (new Runnable ()
        {
            public void run ()
            {
                // a value that does not parse leaves its row empty; the other
                // stored properties are still shown and returned
                BeanComponent bc = new BeanComponent (Bean.class,
                    "Count=abc,Name=n,Title=t,Label=l");
                bc.getComponent ();
                Set props = new HashSet (Arrays.asList (bc.getProperties ()
                    .split (",")));
                assertEquals (new HashSet (Arrays.asList (new String[]{
                    "Name=n", "Title=t", "Label=l" })), props);
            }
        });
    }

    /**
     * With a minimum of 10 the first digit can be typed; text below the
     * minimum has no value.
     */
    @Test
    public void testNumberFieldMinimum ()
        throws Exception
    {
        NumberField field = new NumberField ();
        field.setMinimum (new Long (10));
        field.getDocument ().insertString (0, "1", null);
        assertNull (field.getValue (null));
        field.getDocument ().insertString (1, "5", null);
        assertEquals (new Long (15), field.getValue ());
    }

    public static class Bean
    {
        public void setCount (int count) {}
        public int getCount () { return 0; }
        public void setName (String name) {}
        public String getName () { return null; }
        public void setTitle (String title) {}
        public String getTitle () { return null; }
        public void setLabel (String label) {}
        public String getLabel () { return null; }
    }
}
