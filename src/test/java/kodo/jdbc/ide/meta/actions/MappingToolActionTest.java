package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeManager;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.util.Storage;
import com.belridex.log.MultiLogFactory;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.Editor;
import kodo.jdbc.ide.meta.editor.EditorFactory;
import kodo.jdbc.ide.meta.editor.MappingEditor;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.ViewCodeFactory;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MapPerson;
import kodo.jdbc.meta.MapProject;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.runtime.Item;

import serp.util.MultiClassLoader;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The build schema action of the mapping tool makes the tables of a class
 * mapped in HSQLDB, and the DDL viewer then shows them. The workbench is
 * made directly, behind its licence check.
 */
public class MappingToolActionTest {

    @Test
    public void testBuildSchemaThenViewDDL ()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration ("actions");
        MappingTool tool = new MappingTool (conf);
        tool.setSchemaAction (MappingTool.SCHEMA_ACTION_NONE);
        tool.refresh (Item.class);
        tool.record ();
        assertNull (tables (conf));

        if (!Storage.isInitialized ())
            Storage.initialize (Files.createTempDirectory ("wb").toFile ());
        Constructor cons = KodoWorkbench.class.getDeclaredConstructor ();
        cons.setAccessible (true);
        KodoWorkbench wb = (KodoWorkbench) cons.newInstance ();
        wb.setJDBCConfiguration (conf);
        IdeMappingRepository repos = new IdeMappingRepository (wb);
        MultiClassLoader loader = new MultiClassLoader ();
        loader.addClassLoader (getClass ().getClassLoader ());
        set (wb, "_mappingRepos", repos);
        set (wb, "_loader", loader);
        final ClassMetaData meta = repos.getDelegate ().getMetaData
            (Item.class, loader, true);

        // a selected field stands for its class
        new BuildSchemaMappingAction (wb).doAction (new Extensions[]{
            meta.getField ("qty") }, repos);
        // the tables are built into the schema of the workbench, not the
        // database
        assertNotNull (repos.getSchemaGroup ().findTable ("ITEM"));
        assertNull (tables (conf));

        ViewDDL view = new ViewDDL (wb);
        assertTrue (view.isEnabled (new ClassMetaData[]{ meta }, repos));
        String[] types = { view.getViewType (), new ViewMappingXML (wb).
            getViewType (), new ViewMetaDataXML (wb).getViewType () };
        final String[] ids = new String[types.length];
        for (int i = 0; i < types.length; i++)
            ids[i] = ViewCodeFactory.getEditorId (types[i], meta);
        final ViewCodeFactory factory = new ViewCodeFactory (repos);
        final String[] code = new String[types.length];
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                for (int i = 0; i < ids.length; i++) {
                    Editor editor = factory.getEditor (null, ids[i]);
                    editor.notifyActivate ();
                    code[i] = ((JTextComponent) ((JScrollPane) editor.
                        getComponent ().getComponent (0)).getViewport ().
                        getView ()).getText ();
                }
            }
        });
        assertTrue (code[0], code[0].startsWith ("-- "));
        assertTrue (code[0], code[0].indexOf ("CREATE TABLE Item") != -1);
        assertTrue (code[1], code[1].indexOf ("<class name=\"Item\"") != -1);
        assertTrue (code[2], code[2].indexOf ("<class name=\"Item\"") != -1);
    }

    /**
     * Add Mapping reopens the mapping editor of the class on its new
     * mapping.
     */
    @Test
    public void testAddMappingReopensNewMapping ()
        throws Exception {
        final KodoWorkbench wb = newWorkbench (MappingToolTest.newConfiguration
            ("addmap"));
        final IdeMappingRepository repos = wb.getRepository ();
        final ClassMetaData meta = repos.getDelegate ().getMetaData
            (Item.class, null, true);
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                new AddMappingAction (wb).doAction (new ClassMetaData[]{
                    meta }, repos);
            }
        });
        final String id = MappingEditorFactory.getEditorId (Item.class.
            getName ());
        MappingEditor editor = (MappingEditor) wb.getEditingPane ().
            getEditor (id);
        assertEquals ("base", editor.getMappingInfo ().getMappingType ());
        // the open editor is remembered, to be restored at the next start
        Storage sto = Storage.forClass (EditingPane.class);
        assertTrue (sto.hasArrayProperty ("editors.all", id));
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                wb.getEditingPane ().closeEditor (id);
            }
        });
        assertFalse (sto.hasArrayProperty ("editors.all", id));
    }

    /**
     * Recreate Mapping of a class leaves the mapping of the class its
     * inverse field relates to whole: Build Schema then keeps that table.
     */
    @Test
    public void testRecreateMappingKeepsRelatedMapping ()
        throws Exception {
        final KodoWorkbench wb = newWorkbench (MappingToolTest.newConfiguration
            ("recreate"));
        final IdeMappingRepository repos = wb.getRepository ();
        final ClassMetaData[] metas = {
            repos.getDelegate ().getMetaData (MapPerson.class, null, true),
            repos.getDelegate ().getMetaData (MapProject.class, null, true) };
        // answers yes to the confirmation of Recreate Mapping
        Timer yes = new Timer (100, new ActionListener () {
            public void actionPerformed (ActionEvent ev) {
                Window[] windows = Window.getWindows ();
                for (int i = 0; i < windows.length; i++) {
                    Component c = (windows[i] instanceof JDialog
                        && windows[i].isShowing ()) ? ((JDialog) windows[i]).
                        getContentPane ().getComponent (0) : null;
                    if (c instanceof JOptionPane)
                        ((JOptionPane) c).setValue (((JOptionPane) c).
                            getOptions ()[0]);
                }
            }
        });
        yes.start ();
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                new AddMappingAction (wb).doAction (metas, repos);
                new RecreateMappingAction (wb).doAction (new ClassMetaData[]{
                    metas[0] }, repos);
            }
        });
        yes.stop ();
        new BuildSchemaMappingAction (wb).doAction (metas, repos);
        Table table = repos.getSchemaGroup ().findTable ("MAPPROJECT");
        assertNotNull (table.getColumn ("TITLE"));
        assertNull (table.getColumn ("LEAD_JDOID1"));
    }

    /**
     * Resetting the mappings (as a class path reload does) parses the
     * files of the loaded metadata again and keeps them mounted.
     */
    @Test
    public void testResetMappingsReloadsMountedFiles ()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration ("reset");
        MappingTool tool = new MappingTool (conf);
        tool.setSchemaAction (MappingTool.SCHEMA_ACTION_NONE);
        tool.refresh (Item.class);
        tool.record ();
        KodoWorkbench wb = newWorkbench (conf);
        IdeMappingRepository repos = wb.getRepository ();
        repos.initialize (true);
        ClassMetaData meta = repos.getDelegate ().getMetaData (Item.class,
            null, true);
        new BuildSchemaMappingAction (wb).doAction (new ClassMetaData[]{
            meta }, repos);
        File file = repos.getMapping (Item.class, null, true).
            getSourceFile ().getAbsoluteFile ();
        assertTrue (Arrays.asList (repos.getMountedFiles ()).contains (file));

        repos.resetMappings ();
        assertTrue (repos.getDelegate ().hasMetaData (Item.class));
        assertTrue (Arrays.asList (repos.getMountedFiles ()).contains (file));
    }

    /**
     * A workbench made directly, behind its licence check, with its
     * manager, explorer and editing pane.
     */
    public static KodoWorkbench newWorkbench (JDBCConfiguration conf)
        throws Exception {
        if (!Storage.isInitialized ())
            Storage.initialize (Files.createTempDirectory ("wb").toFile ());
        Constructor cons = KodoWorkbench.class.getDeclaredConstructor ();
        cons.setAccessible (true);
        final KodoWorkbench wb = (KodoWorkbench) cons.newInstance ();
        wb.setJDBCConfiguration (conf);
        set (wb, "_mappingRepos", new IdeMappingRepository (wb));
        MultiClassLoader loader = new MultiClassLoader ();
        loader.addClassLoader (MappingToolActionTest.class.getClassLoader ());
        set (wb, "_loader", loader);
        set (wb, "_logFactory", new MultiLogFactory (conf.getLogFactory (),
            conf.getLogFactory ()));
        cons = IdeManager.class.getDeclaredConstructor (Ide.class);
        cons.setAccessible (true);
        IdeManager manager = (IdeManager) cons.newInstance (wb);
        Field field = Ide.class.getDeclaredField ("_manager");
        field.setAccessible (true);
        field.set (wb, manager);
        field = IdeManager.class.getDeclaredField ("_menu");
        field.setAccessible (true);
        field.set (manager, new SMenu.Bar ());
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                try {
                    set (wb, "_explorer", new MetaDataExplorer (wb));
                    set (wb, "_editor", new EditingPane (wb,
                        new EditorFactory[]{ new MappingEditorFactory (wb) }));
                } catch (Exception e) {
                    throw new RuntimeException (e);
                }
            }
        });
        return wb;
    }

    /**
     * The table of the test class in the database, or null.
     */
    private static Object tables (JDBCConfiguration conf)
        throws Exception {
        SchemaGenerator gen = new SchemaGenerator (conf);
        gen.generateSchemas ();
        return gen.getSchemaGroup ().findTable ("ITEM");
    }

    private static void set (Object obj, String name, Object val)
        throws Exception {
        Field field = KodoWorkbench.class.getDeclaredField (name);
        field.setAccessible (true);
        field.set (obj, val);
    }
}
