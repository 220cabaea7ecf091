/*
 * A Swing editor for one foreign key: a combo of every table full name in the group, a
 * delete-action selector, a deferred checkbox, and a two-column table that pairs source column
 * names with target column names. The widgets are built lazily by init on the first call to
 * getComponent, doValidation or setValues, and are seeded from the key's current values. After
 * that, edits live only in the widgets and the RefsModel rows until setValues writes them back.
 * doValidation checks that the selected table exists, that at least one row exists and that every
 * named column is still present. setValues relies on those checks being done first, then writes
 * deferral, delete action and joins to the key and clears the dirty flag.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.NumberValue;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.RetainComboBoxEditor;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * A GUI for editing a foreign key.
 */
public class ForeignKeyComponent
    implements Dirty, Validator
{
    private static final Localizer _loc = Localizer.forPackage
        (ForeignKeyComponent.class);
    /**
     * Pairs each localized label with its ForeignKey delete-action code; the delete-action box is
     * given these choices together with the key's current action.
     */
    private static final NumberValue[] OPTIONS = new NumberValue[]
    {
        new NumberValue (_loc.get ("fk-action-none"), ForeignKey.ACTION_NONE),
        new NumberValue (_loc.get ("fk-action-exception"), ForeignKey.ACTION_EXCEPTION),
        new NumberValue (_loc.get ("fk-action-cascade"), ForeignKey.ACTION_CASCADE),
        new NumberValue (_loc.get ("fk-action-null"), ForeignKey.ACTION_NULL),
        new NumberValue (_loc.get ("fk-action-default"), ForeignKey.ACTION_DEFAULT),
    };

    /**
     * Milliseconds for which Tables reuses its cached list of table names before rebuilding it
     * from the group.
     */
    private static final long TIME = 1500;

    private SchemaGroup _group;
    private ForeignKey _fk;

    private JPanel _panel;
    private JComboBox _table;
    private NumberValueBox _action;
    private JCheckBox _deferred;
    private Refs _refs;
    /**
     * One editor shared by both mapping columns; Refs refills its combo with the allowed names
     * every time a cell is edited.
     */
    private RetainComboBoxEditor _editor;
    /**
     * Tracks the dirty flag for this component, with this as the source, and watches the widgets
     * passed to manage.
     */
    private DirtyAdapter _dirty;

    private Add _add;
    private Remove _remove;

    /**
     * Holds the current column pairs; it is the only place edits to the mappings are kept until
     * setValues runs.
     */
    private RefsModel _model;

    /**
     * Create a component to edit the given foreign key, which must relate
     * to a table in the given group.
     */
    public ForeignKeyComponent (SchemaGroup group, ForeignKey fk)
    {
        _group = group;
        _fk = fk;
        _dirty = new DirtyAdapter (this);
    }

    /**
     * Return the underlying foreign key.
     */
    public ForeignKey getForeignKey ()
    {
        return _fk;
    }

    //////////////
    // Validator
    //////////////

    public void doValidation ()
    {
        // Ensures the widgets exist even when getComponent was never called, so validation reads
        // the values seeded from the key.
        init ();
        // The combo holds full table names as strings; findTable resolves the selected one, and a
        // null result means no table in the group was found for it.
        Table table = _group.findTable ((String) _table.getSelectedItem ());
        if (table == null)
            throw new Validator.ValidationException (
                _loc.get ("fk-no-table", _table.getSelectedItem ()), _table);
        if (_model.getRowCount () == 0)
            throw new Validator.ValidationException (_loc.get ("fk-no-rows"),
                _table);
        for (int i = 0; i < _model.getRowCount (); i++)
        {
            Ref ref = _model.getRef (i);
            // Source names are checked against the key's own table and target names against the
            // selected table; the first name no longer found stops validation with an exception.
            if (_fk.getTable ().getColumn (ref.src) == null)
                throw new Validator.ValidationException (_loc.get 
                    ("fk-src-changed", ref.src), _table);
            if (table.getColumn (ref.target) == null)
                throw new Validator.ValidationException (_loc.get 
                    ("fk-target-changed", ref.target), _table);
        }
    }

    public void setValues ()
    {
        init ();
        // Deferral and delete action are copied straight from the widgets before the joins are
        // rebuilt.
        _fk.setDeferred (_deferred.isSelected ());
        _fk.setDeleteAction (_action.getIntValue ());
        Table table = _group.findTable ((String) _table.getSelectedItem ());
        // Both arrays are sized by the row count and filled by index, so src[i] joins to
        // target[i]; rows (PK→PK1) and (DATA→PK2) give src [PK, DATA] and target [PK1, PK2].
        Column[] src = new Column[_model.getRowCount ()];
        Column[] target = new Column[src.length];
        for (int i = 0; i < _model.getRowCount (); i++)
        {
            Ref ref = _model.getRef (i);
            src[i] = _fk.getTable ().getColumn (ref.src);
            target[i] = table.getColumn (ref.target);
        }
        _fk.setJoins (src, target);
        // After the key holds the edited values, the component is marked clean.
        setDirty (false);
    }

    /////////
    // Dirty
    /////////

    public void setDirty (boolean dirty)
    {
        _dirty.setDirty (dirty);
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener l)
    {
        _dirty.addDirtyListener (l);
    }

    public void removeDirtyListener (DirtyListener l)
    {
        _dirty.removeDirtyListener (l);
    }

    ////////////
    // UI setup
    ////////////

    public JComponent getComponent ()
    {
        init ();
        return _panel;
    }

    /**
     * Initialize the display.
     */
    private void init ()
    {
        // The guard makes init run once; later calls keep the existing widgets and their edits.
        if (_panel != null)
            return;

        // main panel
        _panel = new XPanel (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.insets = new Insets (6, 10, 6, 10);

        // label for name of the related table
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        _panel.add (SLabel.getJLabel (_loc, "fk-table"), gbc);

        // table name
        gbc.gridx++;
        // Its model is Tables, which lists the full names of all tables in the group.
        _table = new XComboBox (new Tables (this));

        // get the name of the related table from the existing foreign key
        Table toTable = _fk.getPrimaryKeyTable ();
        // For a key with no referenced table nothing is selected, and the target column stays
        // uneditable until a table is chosen.
        if (toTable != null)
            _table.setSelectedItem (toTable.getFullName ());

        _panel.add (_table, gbc);
        _dirty.manage (_table);

        // label for the delete action
        gbc.gridx = 0;
        gbc.gridy++;
        _panel.add (SLabel.getJLabel (_loc, "fk-action"), gbc);

        // selector for the delete action
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The box starts on the key's current delete action.
        _action = new NumberValueBox (OPTIONS, _fk.getDeleteAction ());
        _panel.add (_action, gbc);
        _dirty.manage (_action);

        // label for the defer option
        gbc.gridx = 0;
        gbc.gridy++;
        _panel.add (SLabel.getJLabel (_loc, "fk-deferred"), gbc);

        // checkbox for the defer option
        gbc.gridx++;
        _deferred = new XCheckBox ();
        _deferred.setSelected (_fk.isDeferred ());
        _panel.add (_deferred, gbc);
        _dirty.manage (_deferred);

        // component of column mappings between the two tables
        gbc.gridx = 0;
        gbc.gridy++;
        // The mapping table spans two grid columns and three rows and takes all spare space; the
        // buttons go in the grid column to its right.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridheight = 3;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        // The model must exist and be filled before Refs is built, because the Refs constructor
        // passes owner._model to its superclass.
        _model = new RefsModel (this);
        _model.init (_fk);
        _refs = new Refs (this);

        // component for the columns in the source and target tables
        _editor = new RetainComboBoxEditor ();

        // label, scroll pane and actual component
        JScrollPane scroll = new XScrollPane (_refs,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize (new Dimension (250, 160));
        scroll.setBorder (BorderFactory.createTitledBorder 
            (_loc.get ("fk-refs")));
        _panel.add (scroll, gbc);

        // add and remove buttons
        gbc.gridx += 2;
        // gridy is left unchanged, so Add lines up with the top of the scroll pane and Remove sits
        // one row lower.
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _add = new Add (this);
        JButton button = new XButton (_add);
        _panel.add (button, gbc);
        gbc.gridy++;
        _remove = new Remove (this);
        button = new XButton (_remove);
        _panel.add (button, gbc);
    }

    /**
     * Demo entry point: a group with tables FROM, TO and BAR, and a new key TEMP on FROM opened in
     * a dialog.
     */
    public static void main (String[] args)
    {
        // build a schema with three tables
        SchemaGroup group = new SchemaGroup ();
        Schema schema = group.addSchema ("SCH");
        Table from = schema.addTable ("FROM");
        from.addColumn ("PK");
        from.addColumn ("DATA");
        Table table = schema.addTable ("TO");
        table.addColumn ("PK1");
        table.addColumn ("PK2");
        table.addColumn ("DATA2");
        table = schema.addTable ("BAR");
        table.addColumn ("BAD1");
        table.addColumn ("BAD2");

        // create a new foreign key to edit
        ForeignKey fk = from.addForeignKey ("TEMP");
        ForeignKeyComponent fkc = new ForeignKeyComponent (group, fk);

        // show the user an editor
        IdeUtils.showInDialog (null, fkc.getComponent (), "TEST");
        // The process exits once the dialog returns.
        System.exit (0);
    }

    /**
     * Row.
     */
    private class Ref
    {
        /**
         * Column names rather than Column objects; both stay null in a row made by Add until the
         * user picks a value.
         */
        String src;
        String target;
    }

    /**
     * Table model for column mappings.
     */
    private static class RefsModel
        extends AbstractTableModel
    {
        List rows;
        private final ForeignKeyComponent owner;

        private RefsModel (ForeignKeyComponent owner)
        {
            this.owner = owner;
            rows = new ArrayList ();
        }

        /**
         * Builds one row per key column, pairing column i with primary key column i, so the pks
         * array must have at least as many entries as cols.
         */
        void init (ForeignKey fk)
        {
            Column[] cols = fk.getColumns ();
            Column[] pks = fk.getPrimaryKeyColumns ();
            for (int i = 0; i < cols.length; i++)
            {
                // Ref is an inner, non-static class, so each instance is created through the outer
                // component.
                Ref ref = owner.new Ref ();
                ref.src = cols[i].getName ();
                ref.target = pks[i].getName ();
                rows.add (ref);
            }
        }

        Ref getRef (int row)
        {
            return (Ref) rows.get (row);
        }

        public String getColumnName (int col)
        {
            if (col == 0)
                return _loc.get ("fk-src");
            else
                return _loc.get ("fk-target");
        }

        /**
         * The target column is editable only when the selected table resolves, because
         * Refs.getCellEditor reads that table's columns.
         */
        public boolean isCellEditable (int row, int col)
        {
            if (col == 1 && owner._group.findTable ((String) owner._table.
                getSelectedItem ()) == null)
                return false;
            return true;
        }

        public int getColumnCount ()
        {
            return 2;
        }

        public int getRowCount ()
        {
            return rows.size ();
        }

        /**
         * A negative row or a column outside 0..1 is ignored; otherwise the dirty flag is set
         * before the value is stored in the row.
         */
        public void setValueAt (Object val, int row, int col)
        {
            if (row < 0 || col < 0 || col > 1)
                return;
            owner.setDirty (true);
            Ref ref = getRef (row);
            if (col == 0)
                ref.src = (String) val;
            else
                ref.target = (String) val;
        }

        public Object getValueAt (int row, int col)
        {
            Ref ref = getRef (row);
            if (col == 0)
                return ref.src;
            else
                return ref.target;
        }

        /**
         * Appends an empty row and returns its index; with two rows already present it returns 2.
         */
        public int addRow ()
        {
            owner.setDirty (true);
            Ref ref = owner.new Ref ();
            rows.add (ref);
            fireTableRowsInserted (rows.size () - 1, rows.size () - 1);
            return rows.size () - 1;
        }

        /**
         * An index outside the current rows is ignored, so the dirty flag and events change only
         * when a row is actually removed.
         */
        public void removeRow (int row)
        {
            if (row < 0 || row >= rows.size ())
                return;
            owner.setDirty (true);
            rows.remove (row);
            fireTableRowsDeleted (row, row);
        }
    }

    /**
     * Table of mappings between the two tables.
     */
    private static class Refs
        extends XTable
    {
        private final ForeignKeyComponent owner;

        public Refs (ForeignKeyComponent owner)
        {
            super (owner._model);
            this.owner = owner;
        }

        /**
         * Choices are the column names of the key's table for column 0, or of the selected table
         * for column 1, sorted by the TreeSet and minus names used in the same column of other
         * rows. With columns PK and DATA and row 0 mapped to PK, editing row 1 offers only DATA,
         * while editing row 0 offers both.
         */
        public TableCellEditor getCellEditor (int row, int col)
        {
            // get the column choices for the editor
            Set cols = new TreeSet ();
            Table table;
            if (col == 0)
                table = owner._fk.getTable ();
            else
                table = owner._group.findTable ((String) owner._table.
                    getSelectedItem ());
            Column[] columns = table.getColumns ();
            for (int i = 0; i < columns.length; i++)
                cols.add (columns[i].getName ());

            // remove all columns already mapped in other rows
            for (int i = 0; i < owner._model.getRowCount (); i++)
            {
                Ref ref = owner._model.getRef (i);
                // The row != i test keeps the edited row's own value among the choices.
                if (row != i && col == 0 && ref.src != null)
                    cols.remove (ref.src);
                else if (row != i && col == 1 && ref.target != null)
                    cols.remove (ref.target);
            }

            // add the valid columns to the editor's combo
            owner._editor.getComboBox ().removeAllItems ();
            // The shared combo was emptied first, so choices left from another cell do not carry
            // over.
            for (Iterator i = cols.iterator (); i.hasNext ();)
                owner._editor.getComboBox ().addItem (i.next ());
            return owner._editor;
        }
    }

    /**
     * Combo box model that populates itself with choices of all tables
     * in the group. The collection is cached for a short period
     * to prevent constant re-retrieval.
     */
    private static class Tables
        extends DefaultComboBoxModel
    {
        Object selected;
        long last;
        List tables;
        private final ForeignKeyComponent owner;

        private Tables (ForeignKeyComponent owner)
        {
            this.owner = owner;
            selected = null;
            last = 0;
        }

        /**
         * Rebuilds when nothing is cached yet or the cache is older than TIME; built at 10000 ms,
         * a call at 11000 reuses the list and a call at 11600 rebuilds it.
         */
        private List getTables ()
        {
            if (tables == null || System.currentTimeMillis () - last > TIME)
            {
                // The TreeSet sorts the full names and drops duplicates.
                Collection set = new TreeSet ();
                Schema[] schemas = owner._group.getSchemas ();
                for (int i = 0; i < schemas.length; i++)
                {
                    Table[] tabs = schemas[i].getTables ();
                    for (int j = 0; j < tabs.length; j++)
                        set.add (tabs[j].getFullName ());
                }

                tables = new ArrayList (set);
                last = System.currentTimeMillis ();
            }
            return tables;
        }

        /**
         * getSize and getElementAt both go through the cache, so within one window they see the
         * same list.
         */
        public int getSize ()
        {
            return getTables ().size ();
        }

        public Object getElementAt (int row)
        {
            return getTables ().get (row);
        }
    }

    /**
     * Remove a mapping.
     */
    private static class Remove
        extends AbstractAction
    {
        private final ForeignKeyComponent owner;

        Remove (ForeignKeyComponent owner)
        {
            super (IdeConstants.REMOVE);
            this.owner = owner;
        }

        public void actionPerformed (ActionEvent ae)
        {
            // The anchor index is -1 when nothing has been selected, and then nothing is removed.
            int row = owner._refs.getSelectionModel ().
                getAnchorSelectionIndex ();
            if (row < 0)
                return;

            owner._model.removeRow (row);
        }
    }

    /**
     * Add a new mapping.
     */
    private static class Add
        extends AbstractAction
    {
        private final ForeignKeyComponent owner;

        Add (ForeignKeyComponent owner)
        {
            super (IdeConstants.ADD);
            this.owner = owner;
        }

        public void actionPerformed (ActionEvent ae)
        {
            // Appends an empty row, moves the selection to its source cell and gives focus to the
            // table so a column can be picked at once.
            int row = owner._model.addRow ();
            owner._refs.changeSelection (row, 0, true, true);
            owner._refs.requestFocus ();
        }
    }
}
