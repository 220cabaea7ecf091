package kodo.jdbc.ide.meta;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.TextLabel;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XOptionPane;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import kodo.meta.Extensions;
import kodo.meta.ExtensionsImpl;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Component for modifying an {@link Extensions Extensions object} via the user
 * interface. An {@link Extensions} implementation is expecting data in the
 * following format:
 * <br>
 * <code>
 * &lt;extension vendor-name="???" key="???" value="???" /&gt;</code>
 * <br>
 * This component allows the user to define the vendor name, key, and value.
 *
 * <p>This component supports the notion of <b>known</b> key-value pairs. That
 * is, key/value pairs which the user may select from. They are configured via
 * the <code>&lt;prefix&gt;defs</code> Localizer resource, a comma-separated
 * list of keys that are presented as possible candidates in the
 * {@link #_select} component. The description of each key is read from the
 * <code>&lt;prefix&gt;&lt;key&gt;-desc</code> resource and displayed in the
 * {@link #_desc} component when that key is selected. Keys listed in the
 * <code>&lt;prefix&gt;excludes</code> resource are skipped when loading
 * kodo extensions.
 * </p>
 *
 * <p>For clients that are implementing a dialog which utilizes this class,
 * the following methods should be used:
 * <ul>
 * <li>{@link #getComponent}</li>
 * <li>{@link #setValues}</li>
 * <li>{@link #isDirty}</li>
 * <li>{@link #addDirtyListener}</li>
 * <li>{@link #removeDirtyListener}</li>
 * <li>{@link #doValidation}</li>
 * <li>{@link #setFromDialog}</li>
 * </ul>
 * </p>
 *
 */
public class ExtensionsComponent
    implements ActionListener, ListSelectionListener, ItemListener,
    Validator, Dirty
{
    private static final Localizer _loc = Localizer.forPackage(ExtensionsComponent.class);

    /**
     * The default vendor name for vendor-specific extensions.
     */
    public static final String KODO = "kodo";

    // position of important things in model
    private static final int VENDOR_COL = 0;
    private static final int KEY_COL = 1;
    private static final int VALUE_COL = 2;

    // swing components
    private DirtyAdapter _dirty;
    private JPanel _panel;
    private JTable _table;
    private JComboBox _select;
    private TextLabel _desc;
    private JButton _moveTo;
    private JButton _add;
    private JButton _remove;

    // mulitple user settings
    private final String _prefix;
    private Set _excludes;

    // model state info
    private Extensions _ext;
    private Model _model;

    public ExtensionsComponent(Extensions ext, String prefix) {
        _ext = ext;
        _prefix = prefix;
        _dirty = new DirtyAdapter(this);
        // collect the excluded keys into a set
        _excludes = findExcludes();
    }

    private void init() {
        // main panel and layout constraints
        _panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(3, 10, 3, 10);
        gbc.fill = GridBagConstraints.NONE;

        // predefined label
        List pres = getCleanPredefines();
        _select = new XComboBox(pres.toArray());
        _select.addItemListener(this);
        JLabel label = new XLabel(_loc.get("extensions-predefined"));
        label.setLabelFor(_select);
        label.setFont(FontFactory.inputLabelBold());
        _panel.add(label, gbc);
        gbc.gridx++;

        // select component
        gbc.weightx = 0.4;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_select, gbc);
        gbc.gridx += gbc.gridwidth;

        // move to button
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        _moveTo = new XButton(_loc.get("extensions-select"));
        _moveTo.addActionListener(this);
        _panel.add(_moveTo, gbc);

        // comments component
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 0.3;
        gbc.gridheight = 3;
        gbc.gridwidth = 7;
        gbc.fill = GridBagConstraints.BOTH;
        _desc = new TextLabel();
        _desc.setBorder(BorderFactory.createTitledBorder(IdeConstants.DESC));
        _panel.add(_desc, gbc);

        // create column names label and position for future component
        _model = new Model(this);
        // The model must be filled after _select exists, because loading removes the matched
        // definitions from the combo box.
        initializeModel(pres);
        gbc.gridx = 0;
        gbc.gridy += gbc.gridheight;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        label = new XLabel(_loc.get("extensions-exts"));
        _panel.add(label, gbc);

        // extension table
        gbc.gridy += gbc.gridheight;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridheight = 4;
        gbc.gridwidth = 6;
        gbc.fill = GridBagConstraints.BOTH;
        _table = new XTable(_model);
        _table.getTableHeader().setReorderingAllowed(false);
        _table.getTableHeader().setResizingAllowed(false);
        _table.getSelectionModel().addListSelectionListener(this);
        IdeUtils.setTableScroll(_table, 3);
        JScrollPane scroll = new XScrollPane(_table, JScrollPane.
            VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _panel.add(scroll, gbc);

        // add and remove button
        gbc.gridx += gbc.gridwidth;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _add = new XButton(IdeConstants.ADD);
        _add.addActionListener(this);
        _panel.add(_add, gbc);
        gbc.gridy++;
        _remove = new XButton(IdeConstants.REMOVE);
        _remove.addActionListener(this);
        _panel.add(_remove, gbc);

        // Called with a null event only to set the initial enabled state of the move button and
        // the description for whatever item the combo box starts with.
        itemStateChanged(null);

        // Have the model management become a part of the dirty handling
        _dirty.manage(_model);
    }


    /**
     * Initialize the table's data model.
     */
    private void initializeModel(List pres) {
        // go through each vendor and key and extract the accompanying value
        String[] vendors = _ext.getExtensionVendors();
        for (int i = 0; i < vendors.length; i++) {
            String[] keys = _ext.getExtensionKeys(vendors[i]);
            for (int j = 0; j < keys.length; j++) {
                boolean added = false;
                String value = _ext.getStringExtension(vendors[i], keys[j]);

                // user-defineable extension?
                if (KODO.equals(vendors[i])) {
                    // Excluded keys are dropped entirely: they are not shown and, since setValues
                    // clears and rewrites the Extensions object from the table, they are lost on
                    // the next flush.
                    if (_excludes.contains(keys[j]))
                        continue;

                    // A kodo key matching a definition moves that definition from the combo box
                    // into the predefined rows and carries the stored value with it, so it cannot
                    // be added a second time.
                    Iterator it = pres.iterator();
                    while (it.hasNext()) {
                        Predefined pre = (Predefined) it.next();
                        if (keys[j].equals(pre.getKey())) {
                            pre.setValue(value);
                            _select.removeItem(pre);
                            _model.add(pre);
                            added = true;
                        }
                    }
                }

                // user-created line item. Will arrive here also if vendor
                // is not <code>KODO</code>.
                if (!added)
                    _model.addRow(vendors[i], keys[j], value);
            }
        }
    }


    /**
     * Flush all specified extensions to the passed Extensions object.
     */
    public void setValues() {
        // make sure the model has been built and filled before clearing
        getTableModel();

        // empty the extensions of any previous info
        clearExtensions(_ext);

        // place all pairs in the object
        synchronized (_model) {
            int rows = _model.getRowCount();
            for (int i = 0; i < rows; i++)
                _ext.addExtension((String) _model.getValueAt(i, VENDOR_COL),
                    (String) _model.getValueAt(i, KEY_COL),
                    (String) _model.getValueAt(i, VALUE_COL));
        }

        // The data now matches the Extensions object, so the pending-changes flag is reset.
        _dirty.setDirty(false);
    }


    /////////////////////
    // Dirty Handling
    // Trap any changes to the user data
    /////////////////////

    public void setDirty(boolean d) {
        _dirty.setDirty(d);
    }

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }

    /////////////////////
    // Validator
    //
    // Validation rules specify simply that the key/ext pairs are non-empty.
    /////////////////////
    public void doValidation() {
        if (!_model.doValidation())
            throw new ValidationException(_loc.get("extensions-validation-table"), _table);
    }

    ////////////////////////
    // GUI methods
    ////////////////////////

    /**
     * Return the <code>JComponent</code> that acts as the user interface
     * component. This must be added to the calling application's UI in order
     * to allow the user specify values..
     */
    public JComponent getComponent() {
        // lazily build the user interface
        if (_panel == null)
            init();
        return _panel;
    }

    /**
     * Retrieve the {@link TableModel table model} that is responsible for
     * keep track of all pairs, predefined or user-created.
     */
    public TableModel getTableModel() {
        // Builds the UI if needed because the model is only created and filled in init.
        if (_panel == null)
            init();
        return _model;
    }

    /**
     * Retrieve the {@link TableModel} that is specific to Kodo. This method
     * functions by presenting a read-only model that exposes the same rows as
     * the parent model minus the vendor column. The resulting data model will
     * only contain those key-value pairs that have the Kodo vendor name, thus
     * filtering out all other vendor's.
     */
    public TableModel getKodoModel() {
        // Each call wraps the current model in a new read-only view; the view recomputes its rows
        // on every access and so follows later changes.
        return new KodoModel(this, getTableModel());
    }

    ////////////////////////
    // Helper Methods
    ////////////////////////

    /**
     * Clean up the extensions by removing every key of every vendor from the
     * passed Extensions object.
     */
    public static void clearExtensions(Extensions ext) {
        String[] vendors = ext.getExtensionVendors();
        for (int i = 0; i < vendors.length; i++) {
            String[] keys = ext.getExtensionKeys(vendors[i]);
            for (int j = 0; j < keys.length; j++)
                ext.removeExtension(vendors[i], keys[j]);
        }
    }

    /**
     * Return the set of keys listed in the excludes resource.
     */
    private Set findExcludes() {
        // cycle thru excludes resource and place individual tokens into a Set
        Set all = new HashSet();
        // The resource holds a comma-separated key list, for example "a,b" gives the set {a, b};
        // keys are compared exactly, so surrounding spaces stay part of the key.
        String[] excludes = Strings.split(_loc.get(_prefix + "excludes"), ",",
            0);
        for (int i = 0; i < excludes.length; i++)
            all.add(excludes[i]);
        return all;
    }

    /**
     * Return a <code>List</code> containing a <code>Predefined</code> pair
     * for each key in the defs resource. The list is used as the defaults
     * when selecting from <code>_select</code>.
     */
    private List getCleanPredefines() {
        // cycle thru defs and create a pair with its description for each
        List pres = new LinkedList();
        // Each key in the defs list gets its description from the resource named prefix + key +
        // "-desc"; with prefix "field-ext-" and key "version" that is "field-ext-version-desc".
        String[] defs = Strings.split(_loc.get(_prefix + "defs"), ",", 0);
        for (int i = 0; i < defs.length; i++)
            pres.add(new Predefined(defs[i], _loc.get(_prefix + defs[i] +
                "-desc")));
        return pres;
    }

    ////////////////////////
    // User-Interface Handling
    // Listeners for the various components, plus some defaults
    ////////////////////////

    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (_moveTo == src)
            moveToPressed();
        if (_add == src)
            addPressed();
        if (_remove == src)
            removePressed();
    }

    /**
     * Add a new row to the table model. Do this by simply calling the model's
     * <code>addRow</code> method.
     */
    private void addPressed() {
        // A new blank row would itself fail validation, so adding is refused until every existing
        // row is filled in.
        if (!_model.doValidation())
            return;

        _model.addRow();

        // scroll newly added line into view and select it for convenience
        _table.changeSelection(_table.getRowCount() - 1, 0, true, true);
        _table.requestFocus();
    }

    /**
     * Remove a row from the table model. Do this by simply calling the model's
     * <code>removeRow</code> method.
     */
    private void removePressed() {
        // calculate the anchor selection index and ask the model to remove it
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        if (row < 0)
            return;

        Object o = _model.removeRow(row);
        // A removed predefined pair goes back into the combo box so it can be chosen again; user
        // rows are simply discarded.
        if (o instanceof Predefined)
            _select.addItem(o);
    }

    /**
     * Invoked when a user chooses a predefined attribute for inclusion. That
     * attribute then joins the predefined rows of the table model.
     */
    private void moveToPressed() {
        // if there's nothing selected, then this should be disabled.
        if (_select.getSelectedIndex() < 0)
            return;
        Predefined pre = (Predefined) _select.getSelectedItem();
        _select.removeItem(pre);
        _model.add(pre);
    }

    public void itemStateChanged(ItemEvent ie) {
        // getSelectedItem returns null when the combo box is empty, for example after every
        // definition has been moved into the table.
        Predefined pre = (Predefined) _select.getSelectedItem();
        if (pre == null) {
            _moveTo.setEnabled(false);
            _desc.setText("");
        } else {
            _moveTo.setEnabled(true);
            _desc.setText(pre.getDesc());
        }
    }

    /**
     * Invoked whenever a row in the table is selected. If a row is selected,
     * let the user decide to remove the row. If no row is selected, then
     * disable that option.
     */
    public void valueChanged(ListSelectionEvent lse) {
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        _remove.setEnabled(row >= 0);
    }

    /**
     * Show this component within a dialog box with the given message as its
     * title, relative to the given owner. The dialog offers a single option
     * button.
     */
    public void setFromDialog(String msg, JComponent owner) {
        // define buttons the user can select
        String option = _loc.get("extensions-option");

        // create the option pane, dialog and display it
        JOptionPane pane = new XOptionPane(getComponent(),
            JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        pane.setOptions(new Object[] {option});
        JDialog dialog = pane.createDialog(owner, msg);
        dialog.show();
    }

    ////////////////////////
    // Models
    // All models utilized in composing the tabular view of extensions. They
    // provide a view to a combination of predefined and user-created info.
    ////////////////////////

    /**
     * Read-only view of the kodo-vendor rows of a delegate model, without
     * the vendor column.
     */
    private static class KodoModel
        extends AbstractTableModel
    {
        private TableModel _del;

        public KodoModel(ExtensionsComponent owner, TableModel del) {
            _del = del;
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int col) {
            // The view drops the vendor column, so view column 0 is delegate column 1 (key) and
            // view column 1 is delegate column 2 (value).
            return _del.getColumnName(col + 1);
        }

        /**
         * Matches on the vendor cell of any row, predefined or user-created, so a user row typed
         * with vendor "kodo" also appears in this view.
         */
        private boolean isKodoRow(int delegateRow) {
            return ExtensionsComponent.KODO.equals(_del.getValueAt(delegateRow,
                VENDOR_COL));
        }

        public int getRowCount() {
            // iterate thru the delegate's rows.  Only count the rows that
            // are "kodo" rows
            int count = 0;
            for (int i = 0; i < _del.getRowCount(); i++)
                if (isKodoRow(i))
                    count++;

            return count;
        }

        public Object getValueAt(int row, int col) {
            // compute the correct offset within the kodo rows
            int viewRow = 0;
            for (int i = 0; i < _del.getRowCount(); i++)
                if (isKodoRow(i))
                    if (row == viewRow)
                        return _del.getValueAt(i, col + 1);
                    else
                        viewRow++;

            throw new IllegalStateException("(" + row + "," + col + ")");
        }
    }

    /**
     * Model holding the extension pairs: predefined pairs first, followed by
     * user-created pairs.
     */
    private static class Model
        extends AbstractTableModel
    {
        private final ExtensionsComponent _owner;
        private List _defined;
        private List _user;

        private Model(ExtensionsComponent owner) {
            _owner = owner;
            _defined = new LinkedList();
            _user = new LinkedList();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int col) {
            switch (col) {
                case VENDOR_COL: return _loc.get("extensions-vendor");
                case KEY_COL: return _loc.get("extensions-key");
                case VALUE_COL: return _loc.get("extensions-value");
            }
            throw new IllegalArgumentException();
        }

        public int getRowCount() {
            return _defined.size() + _user.size();
        }

        public boolean doValidation() {
            // check predefined keys for a value, returning false for non-values
            Iterator i = _defined.iterator();
            while (i.hasNext()) {
                Object val = ((Predefined) i.next()).getValue();
                // A value made only of whitespace counts as empty, so "  " fails validation the
                // same as null.
                if (val == null || "".equals(val.toString().trim()))
                    return false;
            }

            // check user-defined keys for all-column existence. Stop at first
            // suspect key and return false.
            i = _user.iterator();
            while (i.hasNext()) {
                // Each user row is a three-element list of vendor, key and value, all of which
                // must be non-empty.
                List data = (List) i.next();
                Iterator j = data.iterator();
                while (j.hasNext()) {
                    Object val = j.next();
                    if (val == null || "".equals(val.toString().trim()))
                        return false;
                }
            }

            // nothing suspect
            return true;
        }

        public Object removeRow(int row) {
            // compute the correct offset within the user keys
            int offset = row - _defined.size();
            Object removed;
            if (offset >= 0)
                removed = _user.remove(offset);
            else
                removed = _defined.remove(row);
            fireTableRowsDeleted(row, row);
            return removed;
        }

        public void addRow(String vendor, String key, String ext) {
            List data = new LinkedList();
            data.add(vendor);
            data.add(key);
            data.add(ext);

            _user.add(data);
            // User rows are appended after all predefined rows, so the new row is always the last
            // row of the table.
            fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
        }

        public void addRow() {
            // Don't add a blank row if the table isn't valid.
            if (!_owner._model.doValidation())
                return;
            addRow(null, null, null);
        }

        public void add(Predefined defined) {
            _defined.add(defined);
            // A predefined pair is appended to the end of the predefined block, which is the row
            // just before the first user row.
            fireTableRowsInserted(_defined.size() - 1, _defined.size() - 1);
        }

        public void remove(Predefined defined) {
            _defined.remove(defined);
            // Reports the row after the shortened predefined block as deleted, which matches the
            // removed row only when it was the last predefined pair.
            fireTableRowsDeleted(_defined.size(), _defined.size());
        }

        public boolean isCellEditable(int row, int col) {
            // Predefined rows allow editing only their value; vendor and key come from the
            // resource definitions. User rows are editable in every column.
            return !(col != VALUE_COL && row < _defined.size());
        }

        protected List getData(int row) {
            return (List) _user.get(row);
        }

        public void setValueAt(Object val, int row, int col) {
            // compute the correct offset within the user keys
            int offset = row - _defined.size();
            if (offset >= 0)
                getData(offset).set(col, val);
            else
                switch (col) {
                    case VENDOR_COL:
                        break;
                    case KEY_COL:
                        break;
                    case VALUE_COL:
                        ((Predefined) _defined.get(row)).setValue(val.toString());
                        break;
                    default:
                        throw new IllegalArgumentException();
                }

            fireTableCellUpdated(row, col);
        }

        public Object getValueAt(int row, int col) {
            // compute the correct offset within the user keys
            int offset = row - _defined.size();
            if (offset >= 0)
                return getData(offset).get(col);

            // pre-defined keys are just column-specific
            switch (col) {
                case VENDOR_COL: return KODO;
                case KEY_COL: return ((Predefined) _defined.get(row)).getKey();
                case VALUE_COL: return ((Predefined) _defined.get(row)).getValue();
            }
            // Only reached for a column index outside the three known columns.
            throw new IllegalStateException();
        }
    }

    /**
     * A <strong>predefined</strong> key/value pair. These pairs are ones that
     * come with Kodo and are chosen by the user as a portions of this class.
     */
    private static final class Predefined {
        private String _key;
        private String _val;
        private String _desc;

        Predefined(String key, String desc) {
            _key = key;
            _desc = desc;
        }

        String getKey() { return _key; }
        String getDesc() { return _desc; }
        String getValue() { return _val; }
        void setValue(String val) { _val = val; }

        public String toString() {
            return _key;
        }
    }

    /**
     * Quick-n-dirty main method for unit testing purposes.
     */
    public static void main(String[] args) {
        JFrame frame = new XFrame();
        ExtensionsImpl ext = new ExtensionsImpl();
        ext.addExtension(KODO, "inverse-owner", "monkey");
        ext.addExtension(KODO, "version", "dog");
        ext.addExtension(KODO, "ind", "cat");
        ext.addExtension("bea", "lock", "mouse");
        ext.addExtension("bea", "date", "rat");
        ExtensionsComponent ec = new ExtensionsComponent(ext, "field-ext-");
        JComponent c = ec.getComponent();
        c.setPreferredSize(new Dimension(500, 500));
        frame.setContentPane(c);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.show();
    }
}
