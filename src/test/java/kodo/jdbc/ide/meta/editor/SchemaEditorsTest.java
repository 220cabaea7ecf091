package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.ComboPanel;

import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.actions.MappingToolActionTest;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.schema.TableComponent;
import kodo.jdbc.meta.MappingToolTest;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import org.junit.Test;

import static kodo.jdbc.ide.meta.map.MappingEditorsTest.find;
import static org.junit.Assert.*;

/**
 * The editors of a table's columns and of its foreign keys write what they
 * show into the table.
 */
public class SchemaEditorsTest {

    private Table _table;
    private ForeignKey _unnamed;

    /**
     * Table A with an unnamed foreign key (as the mapping tool makes them)
     * and a named one to table B.
     */
    private void newTables () {
        Schema schema = new SchemaGroup ().addSchema ();
        Table b = schema.addTable ("B");
        Column id = b.addColumn ("ID");
        b.addPrimaryKey ().addColumn (id);
        _table = schema.addTable ("A");
        _unnamed = _table.addForeignKey ();
        _unnamed.join (_table.addColumn ("B_ID"), id);
        _table.addForeignKey ("FK_NAMED").join (_table.addColumn ("B2_ID"),
            id);
    }

    private FKEditor newFKEditor (KodoWorkbench wb) {
        // the workbench's schema file is not written
        IdeMappingRepository repos = new IdeMappingRepository (wb) {
            public boolean saveSchema () {
                return true;
            }
        };
        FKEditor editor = new FKEditor (_table.getSchema ().getSchemaGroup (),
            _table, new FKEditorFactory (repos));
        editor.getComponent ();
        return editor;
    }

    @Test
    public void testForeignKeyRemoval ()
        throws Exception {
        final KodoWorkbench wb = MappingToolActionTest.newWorkbench
            (MappingToolTest.newConfiguration ("fkedit"));
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                newTables ();
                FKEditor editor = newFKEditor (wb);
                ComboPanel panel = (ComboPanel) find (editor.getComponent (),
                    ComboPanel.class, 0);
                // saving keeps the unnamed key once
                editor.save ();
                assertEquals (2, _table.getForeignKeys ().length);

                // a key removed elsewhere leaves its own entry, not the
                // selected one
                panel.setSelectedItem ("FK_NAMED");
                _table.removeForeignKey (_unnamed);
                editor.fkRemoved (_unnamed);
                assertEquals (Arrays.asList (new Object[]{ "FK_NAMED" }),
                    panel.getItems ());

                // the unnamed key removed in the editor leaves the table
                newTables ();
                editor = newFKEditor (wb);
                panel = (ComboPanel) find (editor.getComponent (),
                    ComboPanel.class, 0);
                panel.setSelectedItem (panel.getItems ().iterator ().next ());
                assertNull (_table.getForeignKey ((String) panel.
                    getSelectedItem ()));
                panel.getRemoveListener ().actionPerformed (null);
                editor.save ();
                assertEquals (Arrays.asList (new Object[]{ _table.
                    getForeignKey ("FK_NAMED") }), Arrays.asList (_table.
                    getForeignKeys ()));
            }
        });
    }

    @Test
    public void testTableColumns ()
        throws Exception {
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                newTables ();
                PrimaryKey pk = _table.addPrimaryKey ();
                pk.addColumn (_table.getColumn ("B_ID"));
                pk.addColumn (_table.getColumn ("B2_ID"));
                TableComponent comp = new TableComponent (_table);
                TableModel model = ((JTable) find (comp.getComponent (),
                    JTable.class, 0)).getModel ();
                // columns B_ID and B2_ID are rows 0 and 1; PK is column 7
                // and size column 3
                model.setValueAt (Boolean.FALSE, 1, 7);
                model.setValueAt ("12", 0, 3);
                model.setValueAt ("abc", 0, 3);
                assertEquals (new Integer (12), model.getValueAt (0, 3));
                comp.setValues ();
                assertEquals (Arrays.asList (new Object[]{ _table.getColumn
                    ("B_ID") }), Arrays.asList (pk.getColumns ()));
                assertEquals (12, _table.getColumn ("B_ID").getSize ());
            }
        });
    }
}
