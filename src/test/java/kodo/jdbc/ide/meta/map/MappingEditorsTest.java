package kodo.jdbc.ide.meta.map;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import kodo.jdbc.ide.meta.AdvancedComponent;
import kodo.jdbc.ide.meta.MappingInfoComponent;
import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.MappingInfoManager;
import kodo.jdbc.ide.meta.StaticTEFactory;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MapPerson;
import kodo.jdbc.meta.MapProject;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import com.belridex.ide.util.SLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * The mapping editors offered for the fields of the mapped test classes,
 * and the changes each group of editors makes to a mapping info.
 */
public class MappingEditorsTest
{
    private static ClassMetaData _person;
    private static ClassMappingInfo _info;

    @BeforeClass
    public static void map ()
    {
        MappingTool tool = new MappingTool (MappingToolTest.newConfiguration
            ("editors"));
        tool.refresh (MapPerson.class);
        tool.refresh (MapProject.class);
        tool.record ();
        MappingRepository repos = new MappingRepository
            (MappingToolTest.newConfiguration ("editors"));
        _person = repos.getDelegate ().getMetaData (MapPerson.class, null,
            true);
        _info = repos.getMappingInfo (_person);
    }

    /**
     * The mapping types of the editors installed for the given field.
     */
    private static List installed (String field)
    {
        InstallFactory[] factories = {
            ValueEditor.getInstallFactory (null, null, null),
            OneManyEditor.getInstallFactory (null, null, null),
            ManyManyEditor.getInstallFactory (null, null, null),
            CollectionEditor.getInstallFactory (null, null, null),
            MapEditor.getInstallFactory (null, null, null),
            ManyManyMapEditor.getInstallFactory (null, null, null),
            ManyNMapEditor.getInstallFactory (null, null, null),
            TransactionalNoneEditor.getInstallFactory (null, null, null),
        };
        Collection editors = new ArrayList ();
        for (int i = 0; i < factories.length; i++)
            factories[i].install (_person.getField (field), editors);
        List types = new ArrayList ();
        for (Iterator i = editors.iterator (); i.hasNext ();)
            types.add (((TypeEditor) i.next ()).getMappingType ());
        return types;
    }

    @Test
    public void testInstalledEditorsFitTheFields ()
    {
        String[] fields = { "name", "nicknames", "projects", "led", "props",
            "projectPairs", "projectNotes", "temp" };
        for (int i = 0; i < fields.length; i++)
            assertTrue (fields[i], installed (fields[i]).contains
                (_info.getField (fields[i]).getMappingType ()));
        assertEquals ("[value, none]", installed ("name").toString ());
        assertEquals ("[one-many, many-many, none]",
            installed ("projects").toString ());
        assertEquals ("[map, none]", installed ("props").toString ());
        assertFalse (installed ("projectNotes").contains ("many-many-map"));
    }

    public static Object find (Component c, Class type, int index)
    {
        List found = new ArrayList ();
        collect (c, type, found);
        return found.get (index);
    }

    private static void collect (Component c, Class type, List found)
    {
        if (type.isInstance (c))
            found.add (c);
        if (c instanceof Container)
        {
            Component[] kids = ((Container) c).getComponents ();
            for (int i = 0; i < kids.length; i++)
                collect (kids[i], type, found);
        }
    }

    /**
     * Edit a new field info with the given editor; the edits are made by
     * <code>edit</code> on the event thread, given the component.
     */
    private static FieldMappingInfo edit (final TypeEditor editor,
        final Edit edit)
        throws Exception
    {
        final FieldMappingInfo info = new FieldMappingInfo ("field");
        info.setMappingType (editor.getMappingType ());
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                MappingInfoComponent comp = editor.newComponent ();
                comp.getComponent ();
                comp.activate (null, info, new MappingInfoManager (), null);
                edit.edit (comp.getComponent ());
            }
        });
        return info;
    }

    private interface Edit
    {
        void edit (Component c);
    }

    @Test
    public void testColumnEditorSetsColumn ()
        throws Exception
    {
        FieldMappingInfo info = edit (new ValueEditor (null, null), new Edit ()
        {
            public void edit (Component c)
            {
                ((JTextField) find (c, JTextField.class, 0)).setText ("NAME");
            }
        });
        assertEquals ("NAME", info.getAttribute ("column"));
        assertNull (info.getAttribute ("table"));
    }

    @Test
    public void testForeignKeyEditorSetsJoins ()
        throws Exception
    {
        FieldMappingInfo info = edit (new OneOneEditor (null, null), new Edit ()
        {
            public void edit (Component c)
            {
                JTable table = (JTable) find (c, JTable.class, 0);
                ((DefaultTableModel) table.getModel ()).addRow
                    (new Object[] { "FRIEND_ID", "ID" });
            }
        });
        assertEquals ("FRIEND_ID", info.getAttribute ("column.ID"));
    }

    @Test
    public void testContainerEditorSetsTableAndElement ()
        throws Exception
    {
        FieldMappingInfo info = edit (new ManyManyEditor (null, null),
            new Edit ()
        {
            public void edit (Component c)
            {
                ((JTextField) find (c, JTextField.class, 0)).setText ("PROJ");
                JTable refs = (JTable) find (c, JTable.class, 0);
                ((DefaultTableModel) refs.getModel ()).addRow
                    (new Object[] { "PERSON_ID", "ID" });
                JTable elems = (JTable) find (c, JTable.class, 1);
                ((DefaultTableModel) elems.getModel ()).addRow
                    (new Object[] { "PROJECT_ID", "ID" });
            }
        });
        assertEquals ("PROJ", info.getAttribute ("table"));
        assertEquals ("PERSON_ID", info.getAttribute ("ref-column.ID"));
        assertEquals ("PROJECT_ID", info.getAttribute ("element-column.ID"));
        assertNull (info.getAttribute ("order-column"));
    }

    @Test
    public void testEmbeddedEditorMapsEmbeddedFields ()
        throws Exception
    {
        final FieldMetaData address = _person.getField ("address");
        final FieldMappingInfo info = new FieldMappingInfo ("address");
        info.setMappingType ("embedded");
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                MappingInfoEditor editor = new MappingInfoEditor (info,
                    new StaticTEFactory (new TypeEditor[] {
                    new EmbeddedEditor (null, null, null),
                    new TransactionalNoneEditor () }), address,
                    new SLabel ("address", "address"));
                // the fields of the embedded class are mapped to none
                // while the type is embedded
                JComboBox types = (JComboBox) find (editor.getComponent (),
                    JComboBox.class, 0);
                assertEquals ("none", info.getField ("street").
                    getMappingType ());
                types.setSelectedIndex (1);
            }
        });
        assertEquals ("none", info.getMappingType ());
        assertEquals (0, info.getFields ().length);
    }

    /**
     * Passivating a checked advanced section passivates the component it
     * wraps.
     */
    @Test
    public void testAdvancedComponentPassivatesInternal ()
    {
        final List calls = new ArrayList ();
        MappingInfoComponent internal = (MappingInfoComponent) Proxy.
            newProxyInstance (getClass ().getClassLoader (), new Class[] {
            MappingInfoComponent.class }, new InvocationHandler ()
        {
            public Object invoke (Object proxy, Method m, Object[] args)
            {
                calls.add (m.getName ());
                return "getComponent".equals (m.getName ()) ? new JPanel ()
                    : null;
            }
        });
        AdvancedComponent comp = new AdvancedComponent (new SLabel ("table",
            "table"), "table", internal);
        FieldMappingInfo info = new FieldMappingInfo ("friend");
        info.addAttribute ("table", "FRIEND");
        comp.activate (null, info, new MappingInfoManager (), info);
        assertTrue (calls.contains ("activate"));
        calls.clear ();
        comp.passivate ();
        assertTrue (calls.toString (), calls.contains ("passivate"));
        assertFalse (calls.toString (), calls.contains ("activate"));
    }

    @Test
    public void testIconsDemo ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                try
                {
                    MappingIcons.main (new String[] { "16", "32" });
                }
                catch (Exception e)
                {
                    throw new RuntimeException (e);
                }
            }
        });
        Frame[] frames = Frame.getFrames ();
        int buttons = 0;
        for (int i = 0; i < frames.length; i++)
        {
            if (frames[i].isShowing ())
                buttons += ((JFrame) frames[i]).getContentPane ().
                    getComponentCount ();
            frames[i].dispose ();
        }
        assertTrue (buttons > 2);
        assertNotNull (MappingIcons.getMappingIcon (false, "vertical"));
    }
}
