package kodo.jdbc.integration.netbeans;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.XMLMappingInfoSerializer;

import org.junit.Test;
import org.openide.TopManager;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.openide.windows.Workspace;

import static org.junit.Assert.*;

/**
 * The editors of metadata and mapping files: opened from the file, an edit
 * makes the file savable, and saving writes it.
 */
public class EditorsTest {

    @Test
    public void testJDOEditor () throws Exception {
        DataObject jdo = NbHost.metadata ("nbedit");
        ((OpenCookie) jdo.getCookie (OpenCookie.class)).open ();
        TopComponent editor = opened (JDOEditor.class);
        assertNotNull (editor.getIcon ());
        Workspace ws = TopManager.getDefault ().getWindowManager ().
            getCurrentWorkspace ();
        assertEquals ("editor", ws.findMode (editor).getName ());

        ((JCheckBox) find (editor, JCheckBox.class)).doClick ();
        assertTrue (jdo.isModified ());
        ((SaveCookie) jdo.getCookie (SaveCookie.class)).save ();
        assertFalse (jdo.isModified ());
        assertNull (jdo.getCookie (SaveCookie.class));
        assertTrue (text ("nbedit/package.jdo").indexOf ("<field name=\"count\"")
            != -1);
        assertTrue (editor.close ());

        // a file that does not parse leaves the editor empty
        DataObject bad = NbHost.write ("nbedit/bad/package.jdo", "<jdo>");
        ((OpenCookie) bad.getCookie (OpenCookie.class)).open ();
        editor = opened (JDOEditor.class);
        assertEquals (0, editor.getComponentCount ());
        assertTrue (editor.close ());

        // a save that can't write keeps the edits
        ((OpenCookie) jdo.getCookie (OpenCookie.class)).open ();
        editor = opened (JDOEditor.class);
        ((JCheckBox) find (editor, JCheckBox.class)).doClick ();
        loseLock (editor);
        ((SaveCookie) jdo.getCookie (SaveCookie.class)).save ();
        assertTrue (jdo.isModified ());
        assertNotNull (jdo.getCookie (SaveCookie.class));
    }

    @Test
    public void testMappingEditor () throws Exception {
        ClassMappingInfo info = new ClassMappingInfo (NbMapped.class.
            getName ());
        info.setMappingType ("base");
        info.addAttribute ("table", "NBMAPPED");
        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer
            (new JDBCConfigurationImpl ());
        ser.getRepository ().addMappingInfo (info);
        StringWriter out = new StringWriter ();
        ser.serialize (out, true);
        DataObject mapping = NbHost.write ("nbedit/package.mapping",
            out.toString ());

        ((OpenCookie) mapping.getCookie (OpenCookie.class)).open ();
        TopComponent editor = opened (MappingEditor.class);
        ((JTextField) find (editor, JTextField.class)).setText ("NBTABLE");
        assertTrue (mapping.isModified ());
        ((SaveCookie) mapping.getCookie (SaveCookie.class)).save ();
        assertFalse (mapping.isModified ());
        assertTrue (text ("nbedit/package.mapping").indexOf
            ("table=\"NBTABLE\"") != -1);
        assertTrue (editor.close ());

        // a save that can't write keeps the edits
        ((OpenCookie) mapping.getCookie (OpenCookie.class)).open ();
        editor = opened (MappingEditor.class);
        ((JTextField) find (editor, JTextField.class)).setText ("NBOTHER");
        loseLock (editor);
        ((SaveCookie) mapping.getCookie (SaveCookie.class)).save ();
        assertTrue (mapping.isModified ());
        assertNotNull (mapping.getCookie (SaveCookie.class));
    }

    /**
     * Releases the editor's lock on its file, as when the file is taken
     * from the editor.
     */
    private static void loseLock (TopComponent editor) throws Exception {
        Field lock = editor.getClass ().getDeclaredField ("_lock");
        lock.setAccessible (true);
        ((FileLock) lock.get (editor)).releaseLock ();
    }

    private static String text (String path) throws Exception {
        return new String (Files.readAllBytes (new File (NbHost.ROOT, path).
            toPath ()), "UTF-8");
    }

    static TopComponent opened (Class type) {
        for (Iterator i = TopComponent.getRegistry ().getOpened ().iterator ();
            i.hasNext ();) {
            TopComponent tc = (TopComponent) i.next ();
            if (type.isInstance (tc))
                return tc;
        }
        return null;
    }

    static Component find (Container parent, Class type) {
        for (int i = 0; i < parent.getComponentCount (); i++) {
            Component comp = parent.getComponent (i);
            if (type.isInstance (comp))
                return comp;
            if (comp instanceof Container) {
                comp = find ((Container) comp, type);
                if (comp != null)
                    return comp;
            }
        }
        return null;
    }
}
