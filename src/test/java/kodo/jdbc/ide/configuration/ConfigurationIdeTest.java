package kodo.jdbc.ide.configuration;

import com.belridex.ide.Ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Opens the configuration editor on a kodo.properties file and works it
 * through its buttons and file choosers.
 */
public class ConfigurationIdeTest
{
    private static final String URL = "javax.jdo.option.ConnectionURL";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder ();

    private static ConfigurationIde ide;
    private static File props;

    /**
     * Gives the test access to {@link Ide#main}.
     */
    static class Starter
        extends ConfigurationIde
    {
        static void start (Ide ide, String[] args)
        {
            Ide.main (ide, args);
        }
    }

    /**
     * Start the editor once on a kodo.properties file: the storage of an
     * IDE can be initialized only once per JVM.
     */
    @BeforeClass
    public static void start ()
        throws Exception
    {
        // When headless, setup is skipped and ide stays null. Each test then skips through its own
        // assumption.
        if (GraphicsEnvironment.isHeadless ())
            return;
        props = tmp.newFile ("kodo.properties");
        Properties p = new Properties ();
        p.setProperty ("javax.jdo.PersistenceManagerFactoryClass",
            "kodo.jdbc.runtime.JDBCPersistenceManagerFactory");
        p.setProperty ("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbcDriver");
        p.setProperty (URL, "jdbc:hsqldb:mem:cfg");
        p.setProperty ("javax.jdo.option.Optimistic", "false");
        store (p, props);
        ide = new ConfigurationIde ();
        // The editor opens on the written file. Its storage and working directory both go under
        // the temporary folder, which is removed after the class.
        Starter.start (ide, new String[]{ "-properties", props.getPath (),
            "-storage", tmp.newFolder ("storage").getPath (),
            "-directory", tmp.getRoot ().getPath () });
        // Shutdown on close is turned off here. shutdown() starts the shutdown itself once all
        // tests are done.
        ide.getManager ().setShutdownOnClose (false);
    }

    @AfterClass
    public static void shutdown ()
        throws Exception
    {
        // ide is null when setup was skipped. The shutdown runs on the event thread.
        if (ide != null && ide.getManager () != null)
            SwingUtilities.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                    ide.getManager ().startShutdown ();
                }
            });
    }

    @Test
    public void testEditSaveReload ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        assertTrue (ide.getManager ().isInitialized ());
        assertEquals ("kodo.jdbc.conf.JDBCConfigurationImpl",
            ide.getConfiguration ().getClass ().getName ());
        JTextComponent url = null;
        // The editor fills its fields asynchronously. This polls up to 50 times at 100 ms, about 5
        // seconds, for the field that shows the starting URL.
        for (int i = 0; i < 50 && url == null; i++)
        {
            Thread.sleep (100);
            url = showField ("jdbc:hsqldb:mem:cfg");
        }
        setText (url, "jdbc:hsqldb:mem:new");

        File saved = new File (tmp.getRoot (), "saved.properties");
        Properties p = save (saved);
        assertEquals ("jdbc:hsqldb:mem:new", p.getProperty (URL));
        // A property that was not edited is written back with its loaded value.
        assertEquals ("false", p.getProperty ("javax.jdo.option.Optimistic"));

        // The field is changed again, so a field showing the saved value afterwards proves the
        // Load took effect.
        setText (showField ("jdbc:hsqldb:mem:new"), "jdbc:hsqldb:mem:other");
        choose ("Load...", saved);
        JTextComponent field = null;
        for (int i = 0; i < 50 && field == null; i++)
        {
            Thread.sleep (100);
            field = showField ("jdbc:hsqldb:mem:new");
        }
        assertNotNull (field);
    }

    @Test
    public void testValidateBadValue ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        Properties p = load (props);
        p.setProperty ("javax.jdo.PersistenceManagerFactoryClass",
            "no.such.Factory");
        File bad = new File (tmp.getRoot (), "bad.properties");
        store (p, bad);
        choose ("Load...", bad);
        String text = validateError ();
        assertTrue (text, text.indexOf ("no.such.Factory") != -1);
        // All tests share one editor in no fixed order, so each test ends by reloading the
        // starting file.
        choose ("Load...", props);
    }

    /**
     * A number field keeps a non-number as typed; Validate reports it.
     */
    @Test
    public void testTypeNonNumber ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        Properties p = load (props);
        p.setProperty ("kodo.DataCacheTimeout", "4321");
        File f = new File (tmp.getRoot (), "timeout.properties");
        store (p, f);
        choose ("Load...", f);
        JTextComponent field = null;
        for (int i = 0; i < 50 && field == null; i++)
        {
            Thread.sleep (100);
            field = showField ("4321");
        }
        // The field is cleared, then each letter is inserted at the caret on the event thread, as
        // typing would. The number field must keep all three letters.
        setText (field, "");
        for (int i = 0; i < 3; i++)
        {
            final JTextComponent typed = field;
            // For i = 0, 1 and 2 this gives "a", "b" and "c".
            final String key = "abc".substring (i, i + 1);
            SwingUtilities.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                    typed.replaceSelection (key);
                }
            });
        }
        assertEquals ("abc", field.getText ());
        String text = validateError ();
        assertTrue (text, text.indexOf ("abc") != -1);
        choose ("Load...", props);
    }

    /**
     * A choice in a lock-level box is saved.
     */
    @Test
    public void testChooseLockLevel ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        // The label text must match exactly, including the trailing colon and space. The
        // lock-level box is the next component after the label in its row.
        Component label = show (JLabel.class, "WriteLockLevel: ");
        Container row = label.getParent ();
        Component box = null;
        // The label is a child of its own row, so this loop finds it and ends.
        for (int i = 0; box == null; i++)
            if (row.getComponent (i) == label)
                box = row.getComponent (i + 1);
        final AbstractButton read = (AbstractButton) find (box,
            AbstractButton.class, "read");
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                read.doClick ();
            }
        });
        // save waits for the file, so the selection must have taken effect before this point.
        Properties p = save (new File (tmp.getRoot (), "lock.properties"));
        assertEquals ("read", p.getProperty ("kodo.WriteLockLevel"));
        choose ("Load...", props);
    }

    /**
     * Save the configuration to the given file through Save...; return
     * what was written.
     */
    private Properties save (File saved)
        throws Exception
    {
        choose ("Save...", saved);
        Properties p = new Properties ();
        // The file is written after the chooser closes, on another thread. This polls up to 5
        // seconds until the file has content. If it is never written, an empty Properties is
        // returned.
        for (int i = 0; i < 50 && p.isEmpty (); i++)
        {
            Thread.sleep (100);
            if (saved.length () > 0)
                p = load (saved);
        }
        return p;
    }

    /**
     * Click Validate and return the text of the error dialog it shows.
     */
    private String validateError ()
        throws Exception
    {
        click ("Validate");
        Dialog error = null;
        // This waits up to 100 times 100 ms, about 10 seconds, for Validate to show its dialog.
        for (int i = 0; i < 100 && error == null; i++)
        {
            Thread.sleep (100);
            error = (Dialog) showing (Dialog.class);
        }
        assertNotNull (error);
        assertEquals ("The configuration is not valid.", error.getTitle ());
        String text = text (error);
        // The dialog is disposed so the next showing() call does not find it again.
        error.dispose ();
        return text;
    }

    /**
     * The text of all text components under the given one.
     */
    private static String text (Component c)
    {
        // Each text is followed by a newline, and children are walked in component order.
        String text = (c instanceof JTextComponent)
            ? ((JTextComponent) c).getText () + "\n" : "";
        if (c instanceof Container)
        {
            Component[] children = ((Container) c).getComponents ();
            for (int i = 0; i < children.length; i++)
                text += text (children[i]);
        }
        return text;
    }

    private static void store (Properties p, File f)
        throws Exception
    {
        OutputStream out = new FileOutputStream (f);
        // With a null comment, only the timestamp line is written ahead of the properties.
        p.store (out, null);
        out.close ();
    }

    private static Properties load (File f)
        throws Exception
    {
        Properties p = new Properties ();
        InputStream in = new FileInputStream (f);
        p.load (in);
        in.close ();
        return p;
    }

    /**
     * Select each property group in turn until a text field with the
     * given text shows; return it, or null.
     */
    private JTextComponent showField (final String text)
        throws Exception
    {
        return (JTextComponent) show (JTextComponent.class, text);
    }

    /**
     * Select each property group in turn until a component of the given
     * type with the given text shows; return it, or null.
     */
    private Component show (Class type, String text)
        throws Exception
    {
        Container content = ide.getManager ().getFrame ().getContentPane ();
        // The first showing combo box under the content pane is taken as the group selector.
        final JComboBox groups = (JComboBox) find (content, JComboBox.class,
            null);
        // Each group is selected on the event thread and waited for, so the search sees that
        // group's components. On a match the group stays selected, so the component is still
        // showing for the caller.
        for (int i = 0; i < groups.getItemCount (); i++)
        {
            final int index = i;
            SwingUtilities.invokeAndWait (new Runnable ()
            {
                public void run ()
                {
                    groups.setSelectedIndex (index);
                }
            });
            Component field = find (content, type, text);
            if (field != null)
                return field;
        }
        return null;
    }

    private static void setText (final JTextComponent field,
        final String text)
        throws Exception
    {
        assertNotNull (field);
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                field.setText (text);
            }
        });
    }

    private void click (String label)
    {
        final AbstractButton button = (AbstractButton) find
            (ide.getManager ().getFrame ().getContentPane (),
            AbstractButton.class, label);
        // invokeLater is used here, not invokeAndWait. The button may open a modal dialog, which
        // would block the caller until it closed; this way the test goes on to find and close the
        // dialog itself.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                button.doClick ();
            }
        });
    }

    /**
     * Click the button, then approve the given file in the chooser it
     * shows.
     */
    private void choose (String label, final File file)
        throws Exception
    {
        // This waits up to about 10 seconds for the chooser's dialog to show.
        click (label);
        Component chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++)
        {
            Thread.sleep (100);
            chooser = showing (JFileChooser.class);
        }
        final JFileChooser fc = (JFileChooser) chooser;
        assertNotNull (fc);
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                fc.setSelectedFile (file);
                // Approving closes the chooser as if the user had picked the file.
                fc.approveSelection ();
            }
        });
    }

    /**
     * Return the first component of the given type in a showing dialog.
     */
    private static Component showing (Class type)
    {
        // Only showing dialogs are searched, and the first match in window order wins.
        Window[] windows = Window.getWindows ();
        for (int i = 0; i < windows.length; i++)
        {
            if (windows[i] instanceof Dialog && windows[i].isShowing ())
            {
                Component c = find (windows[i], type, null);
                if (c != null)
                    return c;
            }
        }
        return null;
    }

    /**
     * Return the first showing component of the given type under the
     * container, with the given text unless that is null.
     */
    private static Component find (Component c, Class type, String text)
    {
        // Hidden components and everything under them are skipped, so fields of unselected groups
        // never match.
        if (!c.isShowing ())
            return null;
        if (type.isInstance (c))
        {
            // Text is read only from text components, buttons and labels. Any other component has
            // null text and matches only a null search text.
            String t = (c instanceof JTextComponent)
                ? ((JTextComponent) c).getText ()
                : (c instanceof AbstractButton)
                ? ((AbstractButton) c).getText ()
                : (c instanceof JLabel) ? ((JLabel) c).getText () : null;
            if (text == null || text.equals (t))
                return c;
        }
        if (c instanceof Container)
        {
            Component[] children = ((Container) c).getComponents ();
            for (int i = 0; i < children.length; i++)
            {
                Component found = find (children[i], type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
