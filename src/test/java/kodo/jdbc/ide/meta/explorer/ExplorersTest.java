package kodo.jdbc.ide.meta.explorer;

import com.belridex.ide.util.Storage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MapPerson;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.runtime.Item;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The metadata and schema explorers over a few persistent classes in
 * HSQLDB. The workbench is made directly, behind its licence check.
 */
public class ExplorersTest {

    private KodoWorkbench _wb;
    private IdeMappingRepository _repos;

    /**
     * Gives only a workbench with its mapping repository. There is no manager, explorer or editing
     * pane.
     */
    private void newWorkbench (JDBCConfiguration conf)
        throws Exception {
        if (!Storage.isInitialized ())
            Storage.initialize (Files.createTempDirectory ("wb").toFile ());
        Constructor cons = KodoWorkbench.class.getDeclaredConstructor ();
        cons.setAccessible (true);
        _wb = (KodoWorkbench) cons.newInstance ();
        _wb.setJDBCConfiguration (conf);
        _repos = new IdeMappingRepository (_wb);
        Field field = KodoWorkbench.class.getDeclaredField ("_mappingRepos");
        field.setAccessible (true);
        field.set (_wb, _repos);
    }

    private ClassMetaData load (Class cls) {
        // Loads through the class's own loader.
        return _repos.getDelegate ().getMetaData (cls,
            cls.getClassLoader (), true);
    }

    @Test
    public void testMetaDataExplorer ()
        throws Exception {
        newWorkbench (MappingToolTest.newConfiguration ("explmeta"));
        final ClassMetaData item = load (Item.class);
        final MetaDataExplorer[] exp = new MetaDataExplorer[1];
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                exp[0] = new MetaDataExplorer (_wb);
                // The explorer listens before MapPerson is loaded, so later loads reach its tree.
                _repos.addMetaDataListener (exp[0]);
            }
        });
        // classes added later are listed too, under their package
        final ClassMetaData person = load (MapPerson.class);
        // sel[0] holds the selected classes. sel[1] holds fields, with children included.
        final Object[][] sel = new Object[2][];
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                exp[0].selectMetaData (person);
                sel[0] = exp[0].getSelectedClassMetaDatas (false);
                sel[1] = exp[0].getSelectedFieldMetaDatas (true);
            }
        });
        TreeNode root = (TreeNode) exp[0].getMetaDataTreeModel ().getRoot ();
        // The expected package order follows the load order here: Item, then MapPerson.
        assertEquals ("[kodo.runtime, kodo.jdbc.meta]", children (root));
        TreeNode runtime = root.getChildAt (0);
        assertEquals ("[Item]", children (runtime));
        // Only the first four fields of Item are fixed, so more may follow.
        assertTrue (children (runtime.getChildAt (0)).startsWith
            ("[name, other, qty, tags"));
        String meta = children (root.getChildAt (1));
        // Loading MapPerson also lists MapAddress in its package.
        assertTrue (meta, meta.indexOf ("MapPerson") != -1
            && meta.indexOf ("MapAddress") != -1);
        assertEquals (1, sel[0].length);
        assertSame (person, sel[0][0]);
        // with its children, the selected class gives its fields
        assertEquals (person.getDeclaredFields ().length, sel[1].length);
        assertTrue (sel[1].length > 0);

        // removing the last class of a package drops the package
        _repos.getDelegate ().removeMetaData (item);
        // Only kodo.jdbc.meta is left once Item is gone.
        assertEquals (1, root.getChildCount ());
    }

    /**
     * Formats a node's children like List.toString, for example "[a, b]".
     */
    private static String children (TreeNode node) {
        StringBuffer buf = new StringBuffer ("[");
        for (int i = 0; i < node.getChildCount (); i++)
            buf.append ((i == 0) ? "" : ", ").append (node.getChildAt (i));
        return buf.append ("]").toString ();
    }

    @Test
    public void testSchemaExplorer ()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration ("explschema");
        MappingTool tool = new MappingTool (conf);
        tool.refresh (Item.class);
        tool.record ();
        // The schema below comes from the database, so record must have made the ITEM table there.
        newWorkbench (conf);
        SchemaGenerator gen = new SchemaGenerator (conf);
        gen.generateSchemas ();
        final SchemaExplorer exp = new SchemaExplorer (_wb,
            gen.getSchemaGroup ());
        final Object[][] sel = new Object[1][];
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                exp.initialize (_wb);
                // Assumes the tree is the first child of the explorer component.
                javax.swing.JTree tree = (javax.swing.JTree)
                    exp.getComponent ().getComponent (0);
                // getRowCount is read on each pass, so rows shown by an expansion are expanded
                // too, and every level opens.
                for (int i = 0; i < tree.getRowCount (); i++)
                    tree.expandRow (i);
                // Selects by node text. Every row named ITEM gets selected in turn, and the last
                // one wins.
                for (int i = 0; i < tree.getRowCount (); i++)
                    if ("ITEM".equals (tree.getPathForRow (i).
                        getLastPathComponent ().toString ()))
                        tree.setSelectionRow (i);
                sel[0] = exp.getSchemaObjects ();
            }
        });
        assertEquals (1, sel[0].length);
        assertEquals ("ITEM", ((Table) sel[0][0]).getName ());
        assertNotNull (((Table) sel[0][0]).getColumn ("QTY"));
    }
}
