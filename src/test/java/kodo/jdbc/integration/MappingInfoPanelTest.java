package kodo.jdbc.integration;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import kodo.jdbc.ide.configuration.DemoMainsTest;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MapPerson;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * The plug-ins' mapping panel edits the class mapping of a mapped test
 * class, and the schema options demo opens.
 */
public class MappingInfoPanelTest
{
    private MappingInfoPanel _panel;

    /**
     * Depth-first search in component order. index[0] is one countdown shared by all recursive
     * calls, so { 1 } finds the second combo box. Returns null when there are fewer.
     */
    private static JComboBox combo (Component c, int[] index)
    {
        // Because && stops at a non-combo, the count drops only on combo boxes.
        if (c instanceof JComboBox && index[0]-- == 0)
            return (JComboBox) c;
        if (c instanceof Container) {
            Component[] kids = ((Container) c).getComponents ();
            for (int i = 0; i < kids.length; i++) {
                JComboBox found = combo (kids[i], index);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void testClassEditorChangesMappingType ()
        throws Exception
    {
        MappingTool tool = new MappingTool (MappingToolTest.newConfiguration
            ("panel"));
        tool.refresh (MapPerson.class);
        tool.record ();
        MappingRepository repos = new MappingRepository (MappingToolTest.
            newConfiguration ("panel"));
        final ClassMappingInfo info = repos.getMappingInfo (repos.
            getDelegate ().getMetaData (MapPerson.class, null, true));
        // The recorded mapping starts as "base", so the change to "flat" below is visible.
        assertEquals ("base", info.getMappingType ());

        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                _panel = new MappingInfoPanel (info, MapPerson.class.
                    getClassLoader ());
                // the first combo picks what to edit, the second is the
                // type of the class mapping
                JComboBox types = combo (_panel.getComponent (),
                    new int[] { 1 });
                // The combo shows "Flat", and the class mapping stores it as "flat".
                types.setSelectedItem ("Flat");
            }
        });
        assertEquals ("flat", info.getMappingType ());
        assertTrue (_panel.isDirty ());
        // Writing the values back clears the dirty flag.
        _panel.setValues ();
        assertFalse (_panel.isDirty ());
    }

    @Test
    public void testMissingIndicatorsBecomeNone ()
        throws Exception
    {
        // Built by hand with no indicators, unlike the recorded mapping in the test above.
        final ClassMappingInfo info = new ClassMappingInfo
            (MapPerson.class.getName ());
        info.setMappingType ("base");
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                // Only the constructor's effect on info is checked; no class loader is given.
                new MappingInfoPanel (info, null);
            }
        });
        assertEquals ("none", info.getVersionIndicator ().getMappingType ());
        assertEquals ("none", info.getClassIndicator ().getMappingType ());
        // These rely on fixed positions in the factory's lists: index 3 for String and index 1 for
        // List. Reordering the factory breaks them.
        assertEquals ("clob", SimpleFieldFactory.getInstance ().available
            (String.class, null)[3].getMappingType ());
        assertEquals ("collection", SimpleFieldFactory.getInstance ().
            available (List.class, null)[1].getMappingType ());
    }

    @Test
    public void testSchemaSelectDemo ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        File out = File.createTempFile ("demo", ".txt");
        out.deleteOnExit ();
        // The demo runs in its own JVM on the same classpath. Output and errors go to one file,
        // which serves as the failure message.
        Process p = new ProcessBuilder (new String[]{
            System.getProperty ("java.home") + "/bin/java", "-cp",
            System.getProperty ("java.class.path"),
            DemoMainsTest.class.getName (),
            MappingSchemaSelect.class.getName () })
            .redirectErrorStream (true).redirectOutput (out).start ();
        // waitFor returns false on timeout, so a demo that never exits fails the test instead of
        // hanging it.
        assertTrue (p.waitFor (60, TimeUnit.SECONDS));
        String text = new String (Files.readAllBytes (out.toPath ()));
        assertEquals (text, 0, p.exitValue ());
        assertTrue (text, text.indexOf ("shown: Schema") != -1);
    }
}
