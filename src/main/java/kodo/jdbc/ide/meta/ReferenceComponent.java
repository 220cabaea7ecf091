package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * A {@link MappingInfoComponent} for a foreign key: an optional table and
 * the pairs of joined columns. Each pair is the attribute
 * <code>colAttr.target-column</code> with the local column as value.
 */
public class ReferenceComponent
    extends MappingInfoAdapter
    implements MappingInfoComponent, Dirty, TableModelListener
{
    private static final Localizer _loc = Localizer.forPackage
        (ReferenceComponent.class);

    private final String _type;
    private final String _colAttr;
    private final ColumnSelector[] _cols;
    private final SingleSchemaComponent _tableComp;
    private final DirtyAdapter _dirty = new DirtyAdapter (this);
    /**
     * Change these labels before getComponent(). The table's column names are taken from them only
     * when the panel is built.
     */
    SLabel _sourceLabel = SLabel.get (_loc, "ref-source");
    SLabel _targetLabel = SLabel.get (_loc, "ref-target");

    private JPanel _panel;
    private JTable _table;
    private DefaultTableModel _model;
    private MappingInfo _info;
    private MappingInfoManager _manager;
    /**
     * True while this component fills the table or writes to the info. The model and listener
     * events it causes are then ignored, so a load does not trigger a store and a store does not
     * trigger a load.
     */
    private boolean _loading = false;

    /**
     * @param tableAttr the attribute of the table joined to, or null if
     * the component has no table
     * @param colAttr the prefix of the column pair attributes
     */
    public ReferenceComponent (String type, String tableAttr, String colAttr,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        _type = type;
        _colAttr = colAttr;
        _cols = cols;
        if (tableAttr == null)
            _tableComp = null;
        else {
            _tableComp = new SingleSchemaComponent
                (SingleSchemaComponent.TABLE, tableAttr, type);
            _tableComp.setLabel (SLabel.get (_loc, "ref-table"));
            _tableComp.setSelectors (tables);
        }
    }

    /**
     * The attribute key of an attribute name: the part before the first
     * dot, so <code>ref-column.ID</code> gives <code>ref-column</code>.
     */
    public static String getAttributeKey (String name)
    {
        // A name with no dot is its own key. Only the first dot counts, so "ref-column.T.ID" gives
        // "ref-column".
        int dot = name.indexOf ('.');
        return (dot == -1) ? name : name.substring (0, dot);
    }

    public void setSourceLabel (SLabel label)
    {
        _sourceLabel = label;
    }

    public void setTargetLabel (SLabel label)
    {
        _targetLabel = label;
    }

    public String getMappingType ()
    {
        return _type;
    }

    public JComponent getComponent ()
    {
        if (_panel != null)
            return _panel;

        _panel = new XPanel (new BorderLayout (0, 4));
        if (_tableComp != null) {
            _panel.add (_tableComp.getComponent (), BorderLayout.NORTH);
            _dirty.manage (_tableComp);
        }

        // Column 0 holds the local (source) column, column 1 the target column.
        _model = new DefaultTableModel (new Object[] {
            _sourceLabel.getLabel (), _targetLabel.getLabel () }, 0);
        _table = new XTable (_model);
        _table.setTableHeader (new ReferenceTableHeader (this,
            _table.getColumnModel ()));
        IdeUtils.setTableScroll (_table, 3);
        // Every edit of the table is written into the info at once, through tableChanged.
        _model.addTableModelListener (this);
        _dirty.manage (_model);
        _panel.add (new XScrollPane (_table), BorderLayout.CENTER);

        JPanel buttons = new XPanel (new FlowLayout (FlowLayout.LEFT));
        JButton add = new XButton (_loc.get ("ref-add"));
        add.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                // The new empty row stays in the table but is not stored until both cells are
                // filled.
                _model.addRow (new Object[] { "", "" });
            }
        });
        buttons.add (add);
        JButton remove = new XButton (_loc.get ("ref-remove"));
        remove.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                int row = _table.getSelectedRow ();
                // Nothing happens when no row is selected.
                if (row != -1)
                    _model.removeRow (row);
            }
        });
        buttons.add (remove);
        // _cols may be null, which gives no select buttons.
        for (int i = 0; _cols != null && i < _cols.length; i++) {
            final ColumnSelector sel = _cols[i];
            JButton select = new XButton (sel.getLabel ());
            select.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent ae)
                {
                    selectColumn (sel);
                }
            });
            buttons.add (select);
        }
        for (int i = 0; i < buttons.getComponentCount (); i++)
            buttons.getComponent (i).setFont (FontFactory.inputLabelPlain ());
        _panel.add (buttons, BorderLayout.SOUTH);
        return _panel;
    }

    /**
     * Put the selected column into the local column of the selected row,
     * or of a new row if none is selected.
     */
    private void selectColumn (ColumnSelector sel)
    {
        // A cancelled selection changes nothing.
        if (!sel.show ())
            return;
        int row = _table.getSelectedRow ();
        if (row == -1) {
            _model.addRow (new Object[] { "", "" });
            row = _model.getRowCount () - 1;
        }
        // Only the local column is filled; the target cell is left as it is.
        _model.setValueAt (sel.getColumnName (), row, 0);
    }

    public void activate (MappingInfoEditor mie, MappingInfo info,
        MappingInfoManager manager, MappingInfo store)
    {
        // Activation, passivation, release and table edits hold the same lock, so a store cannot
        // run against a half-set info or manager.
        synchronized (lock) {
            getComponent ();
            if (_tableComp != null)
                _tableComp.activate (mie, info, manager, store);
            _info = info;
            _manager = manager;
            // With a store, the table is loaded from it without marking this component dirty.
            // Without one, the current rows are written into the info.
            if (store != null) {
                _dirty.setManage (false);
                load (store);
                _dirty.setManage (true);
            } else
                store ();
            // Registered only after the first load or store.
            _manager.addInfoListener (this);
        }
    }

    public void passivate ()
    {
        synchronized (lock) {
            // Does nothing if the component was never activated or is already passivated.
            if (_manager == null)
                return;
            if (_tableComp != null)
                _tableComp.passivate ();
            // Each removal notifies all listeners, this one included, because the listener is
            // removed only afterwards, by release().
            String[] names = _info.getAttributeNames ();
            for (int i = 0; i < names.length; i++)
                if (_colAttr.equals (getAttributeKey (names[i])))
                    _manager.removeAttribute (_info, names[i]);
            // Runs before _manager is cleared because release() needs the manager to unregister.
            release ();
            _manager = null;
            _info = null;
        }
    }

    public void release ()
    {
        synchronized (lock) {
            if (_tableComp != null)
                _tableComp.release ();
            // A component that was never activated has no manager and no listener to remove.
            if (_manager != null)
                _manager.removeInfoListener (this);
        }
    }

    /**
     * At least one pair is needed, and every pair needs both columns.
     */
    public void doValidation ()
    {
        if (_tableComp != null)
            _tableComp.doValidation ();
        if (_model == null)
            return;
        // An empty table is invalid.
        boolean bad = _model.getRowCount () == 0;
        for (int i = 0; !bad && i < _model.getRowCount (); i++)
            bad = IdeUtils.isEmpty ((String) _model.getValueAt (i, 0))
                || IdeUtils.isEmpty ((String) _model.getValueAt (i, 1));
        if (bad)
            throw new Validator.ValidationException (_loc.get ("ref-error",
                _colAttr), _table);
    }

    /**
     * Show the column pairs held in the given info.
     */
    private void load (MappingInfo info)
    {
        _loading = true;
        try {
            // Rows are rebuilt from scratch. Each matching attribute gives one row of the local
            // column and the key after the prefix and dot. For example, "ref-column.ID" = "FK_ID"
            // with prefix "ref-column" (length 10) gives substring(11) = "ID" and the row (FK_ID,
            // ID).
            _model.setRowCount (0);
            String[] names = info.getAttributeNames ();
            for (int i = 0; i < names.length; i++)
                if (_colAttr.equals (getAttributeKey (names[i])))
                    _model.addRow (new Object[] { info.getAttribute
                        (names[i]), names[i].substring (_colAttr.length ()
                        + 1) });
        } finally {
            // Cleared in finally so that a failed load does not leave table edits ignored for
            // good.
            _loading = false;
        }
    }

    /**
     * Write the column pairs of the table into the info, dropping the
     * pairs no longer in it.
     */
    private void store ()
    {
        _loading = true;
        try {
            // Every pair is removed and then rewritten, so renamed or deleted rows leave no old
            // attribute behind.
            String[] names = _info.getAttributeNames ();
            for (int i = 0; i < names.length; i++)
                if (_colAttr.equals (getAttributeKey (names[i])))
                    _manager.removeAttribute (_info, names[i]);
            for (int i = 0; i < _model.getRowCount (); i++) {
                String source = (String) _model.getValueAt (i, 0);
                String target = (String) _model.getValueAt (i, 1);
                // Incomplete rows are skipped. Two rows with the same target write the same key,
                // and the later row wins.
                if (!IdeUtils.isEmpty (source) && !IdeUtils.isEmpty (target))
                    _manager.setAttribute (_info, _colAttr + "." + target,
                        source);
            }
        } finally {
            _loading = false;
        }
    }

    public void tableChanged (TableModelEvent te)
    {
        synchronized (lock) {
            // Ignored while loading, and also before activation or after passivation, when there
            // is no manager.
            if (!_loading && _manager != null)
                store ();
        }
    }

    public void attributeChanged (MappingInfo info, String key, String old,
        String value)
    {
        // Only changes to this component's own info under its own prefix reload the table. Changes
        // this component makes itself are skipped through _loading.
        if (!_loading && info == _info && _colAttr.equals
            (getAttributeKey (key)))
            load (info);
    }

    public void attributeRemoved (MappingInfo info, String key, String old)
    {
        if (!_loading && info == _info && _colAttr.equals
            (getAttributeKey (key)))
            load (info);
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }
}
