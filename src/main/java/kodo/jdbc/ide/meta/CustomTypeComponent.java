/*
 * Swing editor for a custom Java type name and a table of key/value attributes, which mirrors
 * every edit into a MappingInfoManager for the MappingInfo given to activate. Typing in the type
 * field reaches the manager through TypeListener and checkText, and cell edits reach it through
 * AttributeTable.setValueAt. Manager events come back through the attribute and type callbacks,
 * and equality checks on both sides stop an edit from echoing back and forth. The shared _info and
 * _manager are set by activate and cleared by passivate, so table edits that write to the manager
 * depend on activate having run first.
 */
package kodo.jdbc.ide.meta;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * Attribute editor for custom type information stored in {@link MappingInfo}s.
 *
 * @nojavadoc
 */
public class CustomTypeComponent
    extends MappingInfoAdapter
    implements MappingInfoComponent, ActionListener, ListSelectionListener,
        Dirty
{
    ///////
    // Constants
    ///////

    /**
     * Localized messages for this class.
     */
    private static final Localizer _loc = Localizer.forPackage
        (CustomTypeComponent.class);

    ///////
    // State
    ///////

    private DirtyAdapter _dirty = new DirtyAdapter (this);

    /**
     * The custom java type text field.
     */
    private JTextField _type;

    /**
     * The attribute list.
     */
    private JTable _table;

    /**
     * The main panel for this component.
     */
    private JPanel _panel = new XPanel ();

    /**
     * The attribute key/value remove button.
     */
    private JButton _delButton;

    /**
     * The attribute key/value add button.
     */
    private JButton _addButton;
    
    /**
     * The attribute key/value insert button.
     */
    private JButton _insButton;

    /**
     * The mapping info for selected instance.
     */
    private MappingInfo _info;

    /**
     * The mapping info manager for selected instance.
     */
    private MappingInfoManager _manager;

    ///////
    // Methods
    ///////

    public CustomTypeComponent () {
        // Delegates to the main constructor with no initial type text.
        this (null); 
    }

    /**
     * Lays out the label and type field on row 0, the table from row 2 spanning columns 0 to 3 and
     * five rows, and the Add, Remove and Insert buttons stacked in column 5 on rows 2, 3 and 4.
     */
    public CustomTypeComponent (String type) {
        _panel.setLayout (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.insets = new Insets (3, 2, 3, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;

        JLabel label = new XLabel (_loc.get ("custom-class"));
        label.setFont (FontFactory.inputLabelBold ());

        _type = new XTextField (type);
        _type.setFont (FontFactory.inputLabelPlain ());
        // Every insert, removal or change in the field's document calls checkText, so the manager
        // always receives the whole current text.
        _type.getDocument ().addDocumentListener (new TypeListener ());
        _dirty.manage (_type);

        label.setLabelFor (_type);
        _panel.add (label, gbc);

        gbc.gridx ++;
        gbc.weightx = 1;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add (_type, gbc);
        gbc.gridx = 0;
        gbc.gridy += 2;
        gbc.gridwidth = 4;
        gbc.gridheight = 5;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;

        // The model starts with no rows and two columns, key in column 0 and value in column 1;
        // the table keeps this component so its setValueAt can reach _manager and _info.
        _table = new AttributeTable (this, new DefaultTableModel (0, 2));
        _table.setFont (FontFactory.inputLabelPlain ());
        _table.getTableHeader ().setFont (FontFactory.inputLabelPlain ());
        _dirty.manage (_table);
        _table.getColumnModel ().getColumn (0).setHeaderValue (_loc.get
            ("custom-key"));
        _table.getColumnModel ().getColumn (1).setHeaderValue (_loc.get
            ("custom-value"));
        _table.setColumnSelectionAllowed (false);
        _table.setRowSelectionAllowed (true);
        _table.setSelectionMode
            (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // valueChanged enables Insert and Remove only while some row is selected, which is why
        // both buttons start disabled.
        _table.getSelectionModel ().addListSelectionListener (this);
        IdeUtils.setTableScroll (_table,
            JTable.AUTO_RESIZE_LAST_COLUMN);
        JScrollPane scroll = new XScrollPane (_table,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        _panel.add (scroll, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 5;
        gbc.weightx = 0;
        gbc.weighty = 0;

        _addButton = new XButton (IdeConstants.ADD);
        _addButton.setMnemonic (KeyEvent.VK_A);
        _addButton.addActionListener (this);
        _addButton.setFont (FontFactory.inputLabelPlain ());
        _panel.add (_addButton, gbc);
        gbc.gridy ++;

        _delButton = new XButton (IdeConstants.REMOVE);
        _delButton.setFont (FontFactory.inputLabelPlain ());
        _delButton.setMnemonic (KeyEvent.VK_R);
        _delButton.setEnabled (false);
        _delButton.addActionListener (this);
        _panel.add (_delButton, gbc);
        gbc.gridy ++;

        _insButton = new XButton (IdeConstants.INSERT);
        _insButton.setFont (FontFactory.inputLabelPlain ());
        _insButton.setMnemonic (KeyEvent.VK_I);
        _insButton.setEnabled (false);
        _insButton.addActionListener (this);
        _panel.add (_insButton, gbc);
    }

    /**
     * Add a row to the table containing the given key/value pair.
     */
    private void addRow (String key, String val) {
        // validateTable blocks the append while any row has a blank key or value and opens that
        // cell for editing instead, so the user fills in one new row at a time.
        if (!validateTable ())
            return;

        final DefaultTableModel model = getModel ();
        model.addRow (new Object[]{ key, val });
        // Selects the appended row, which is the last index, e.g. index 3 when the table held
        // three rows before.
        _table.changeSelection (model.getRowCount () - 1, 0, false, false);
        _table.requestFocus ();
    }

    /**
     * Insert a row into the table containing the given key/value pair.
     * New row is inserted above the row that is currently selected. If
     * no row is selected, then nothing happens.
     */
    private void insertRow (String key, String val) {
        // Uses the same validation guard as addRow.
        if (!validateTable ())
            return;

        final int selected = _table.getSelectedRow ();
        if (selected < 0)
            return;
        final DefaultTableModel model = getModel ();
        // Inserting at the selected index pushes the selected row down one, so the new empty row
        // lands above it and setSelected moves the selection onto it.
        model.insertRow (selected, new Object[]{ key, val });
        setSelected (selected);
    }

    private void deleteRows () {
        // Reads the indexes now, but the removal runs later on the event thread.
        final int[] selected = _table.getSelectedRows ();
        if (selected.length == 0)
            return;

        final DefaultTableModel model = getModel ();
        SwingUtilities.invokeLater (new Runnable () {
            public void run () {
                // Removes from the highest index down so earlier removals don't shift rows still
                // to be removed; e.g. selection {1, 3} removes row 3, then row 1.
                for (int i = selected.length - 1; i >= 0; i--) {
                    // The key is read before the row is gone; blank keys are not passed to the
                    // manager, since setValueAt never registers an attribute without a key.
                    String key = (String) model.getValueAt (selected[i], 0);
                    model.removeRow (selected[i]);
                    if (_manager != null && !IdeUtils.isEmpty (key))
                        _manager.removeAttribute (_info, key);
                }
            }
        });
    }

    private DefaultTableModel getModel () {
        return (DefaultTableModel) _table.getModel ();
    }

    public String getMappingType () {
        return _type.getText ();
    }

    public void setMappingType (String type) {
        _type.setText (type);
    }

    public JComponent getComponent () {
        return _panel;
    }

    /**
     * Force the row to be selected. Return false if row number out of
     * range.
     */
    private boolean setSelected (int row) {
        if (row < 0 || row > _table.getRowCount ())
            return false;

        // Setting the selection fires valueChanged, which enables Insert and Remove.
        _table.getSelectionModel ().setSelectionInterval (row, row);
        return true;
    }

    /**
     * The type is checked first, and a null or whitespace-only type fails with the text field as
     * the component to report; the table is checked only after that and fails against the table.
     */
    public void doValidation () {
        String type = _type.getText ();
        if (type == null || "".equals (type.trim ())) {
            throw new Validator.ValidationException
                (_loc.get ("custom-validation-class", type), _type);
        } else {
            if (!validateTable ()) {
                throw new Validator.ValidationException
                    (_loc.get ("custom-validation-table"), _table);
            }
        }
    }

    /**
     * Returns true if the table is valid, false if not. If false,
     * the edit field, and row are selected.
     */
    private boolean validateTable () {
        // Stops at the first row whose key or value is null or blank after trimming; if the loop
        // runs to the end, which includes an empty table, every row is valid.
        Object key = null, val;
        int i;
        for (i = 0; i < _table.getRowCount (); i++) {
            key = _table.getValueAt (i, 0);
            val = _table.getValueAt (i, 1);
            if (key == null || "".equals (key.toString().trim()) ||
                val == null || "".equals (val.toString().trim()))
                break;
        }

        if (i == _table.getRowCount ())
            return true;

        // The key column is edited when the key is blank, otherwise the value column; e.g. row 2
        // holding ("a", " ") opens cell (2, 1) and selects row 2.
        int col = 1;
        if (key == null || "".equals (key.toString ().trim ()))
            col = 0;

        _table.editCellAt (i, col);
        setSelected (i);
        return false;
    }

    public boolean isDirty () {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener dl) {
        _dirty.addDirtyListener (dl);
    }

    public void removeDirtyListener (DirtyListener dl) {
        _dirty.removeDirtyListener (dl);
    }

    /**
     * Add and Insert create rows with null key and value, which must be filled before
     * validateTable lets another row be added.
     */
    public void actionPerformed (ActionEvent ae) {
        if (_delButton.equals (ae.getSource ()))
            deleteRows ();
        else if (_addButton.equals (ae.getSource ()))
            addRow (null, null);
        else if (_insButton.equals (ae.getSource ()))
            insertRow (null, null);
    }

    public void valueChanged (ListSelectionEvent lse) {
        boolean set = _table.getSelectedRowCount () > 0;
        _insButton.setEnabled (set);
        _delButton.setEnabled (set);
    }

    /**
     * When store is given, its attributes replace the table content, with dirty management
     * switched off during the load. Model rows added here skip AttributeTable.setValueAt, so the
     * loop below then writes every row to the manager for info. The manager must be non-null here,
     * and the listener is registered last so later manager changes flow back into the table.
     */
    public void activate (MappingInfoEditor editor, MappingInfo info,
        MappingInfoManager manager, MappingInfo store) {
        _info = info;
        _manager = manager;
        if (store != null) {
            _dirty.setManage (false);
            getModel ().setRowCount (0);
            String[] names = store.getAttributeNames ();
            for (int i = 0; i < names.length; i++)
                addRow (names[i], store.getAttribute (names[i]));
            _dirty.setManage (true);
        }

        for (int i = 0; i < _table.getRowCount (); i++) 
            _manager.setAttribute (_info, (String) _table.getValueAt (i, 0),
                (String) _table.getValueAt (i, 1));
        _manager.addInfoListener (this);
    }

    /**
     * Stops listening first, so the removeAttribute calls below don't come back as
     * attributeRemoved events that delete rows while the loop walks them. Clearing the fields
     * afterwards makes checkText and deleteRows skip the manager.
     */
    public void passivate () {
        release ();
        for (int i = 0; i < _table.getRowCount (); i++) 
            _manager.removeAttribute (_info,
                (String) _table.getValueAt (i, 0));
        _info = null;
        _manager = null;
    }

    /**
     * Does nothing when no manager is set, e.g. before activate or after passivate.
     */
    public void release () {
        if (_manager != null)
            _manager.removeInfoListener (this);
    }

    /**
     * No-op while no manager is set.
     */
    private void checkText () {
        if (_manager != null)
            _manager.setMappingType (_info, _type.getText ());
    }

    /**
     * Ignores events for any other info, compared by identity, and events with a null key; only
     * the first row with a matching key is removed.
     */
    public void attributeRemoved (MappingInfo info, String key, String val) {
        if (_info != info || key == null)
            return;

        for (int i = 0; i < _table.getRowCount (); i++) {
            if (key.equals (_table.getValueAt (i, 0))) {
                getModel ().removeRow (i);
                break;
            }
        }
    }

    /**
     * Updates the value in the first row with the key, or appends a new row when none has it. The
     * append goes straight to the model, so it bypasses both validateTable and
     * AttributeTable.setValueAt and sends nothing back to the manager.
     */
    public void attributeChanged (MappingInfo info, String key, String old,
        String val) {
        if (_info != info || key == null)
            return;

        boolean found = false;
        for (int i = 0; !found && i < _table.getRowCount (); i++) {
            if (key.equals (_table.getValueAt (i, 0))) {
                // The cell is overwritten only when its content differs from the reported new
                // value. A row that already holds the change made by this table is left alone,
                // which stops the event from feeding back into setValueAt.
                if (!ObjectUtils.equals (val, _table.getValueAt (i, 1)))
                    _table.setValueAt (val, i, 1);
                found = true;
            }
        }

        if (!found)
            getModel ().addRow (new Object[] { key, val });
    }

    /**
     * setText fires document events that reach checkText and manager.setMappingType again, so the
     * text is replaced only when it actually differs.
     */
    public void typeChanged (MappingInfo info, String oldType, String newType) {
        if (_info != info)
            return;

        if (!StringUtils.equals (_type.getText (), newType))
            _type.setText (newType);
    }

    /**
     * Renames the first row holding oldKey through the table's setValueAt, which also removes
     * oldKey from the manager and registers newKey when the row's value is not blank.
     */
    public void attributeKeyChanged (MappingInfo info, String oldKey,
        String newKey) {
        if (_info != info)
            return;

        for (int i = 0; i < _table.getRowCount (); i++) {
            if (StringUtils.equals (oldKey, (String)
                _table.getValueAt (i, 0))) {
                _table.setValueAt (newKey, i, 0);
                break;
            }
        }
    }

    ///////
    // Helper classes
    ///////

    private class TypeListener 
        implements DocumentListener {

        /**
         * All three document callbacks defer to checkText.
         */
        public void insertUpdate (DocumentEvent de) {
            checkText ();
        }

        public void changedUpdate (DocumentEvent de) {
            checkText ();
        }

        public void removeUpdate (DocumentEvent de) {
            checkText ();
        }
    }

    /**
     * Static nested table that keeps an explicit reference to its owner so cell edits can update
     * the owner's manager.
     */
    private static class AttributeTable
        extends XTable {

        private final CustomTypeComponent _owner;

        public AttributeTable (CustomTypeComponent owner, TableModel table) {
            super (table);
            _owner = owner;
            setShowGrid (true);
        }

        /**
         * Edits that change nothing are dropped, either the same value or both blank, e.g. null
         * replaced by "", so no manager call is made. For column 0 the old key is removed, and the
         * new key is set only when both it and the row's value are non-blank; e.g. row ("a", "1")
         * renamed to "b" removes "a" and sets "b"="1". For column 1 nothing is sent while the key
         * is blank, and a blank value removes the attribute.
         */
        public void setValueAt (Object aValue, int row, int column) {
            String value = (String) aValue;
            String curr = (String) getValueAt (row, column);
            if (ObjectUtils.equals (value, curr) || (IdeUtils.isEmpty (curr) && 
                IdeUtils.isEmpty (value)))
                return;

            // The model is updated before the manager is called, so the reads below see the new
            // cell, and attributeChanged later finds the value already present and leaves it
            // alone.
            super.setValueAt (aValue, row, column);

            if (column == 0) {
                _owner._manager.removeAttribute (_owner._info, curr);
                if (IdeUtils.isEmpty (value))
                    return;

                String val = (String) getValueAt (row, 1);
                if (IdeUtils.isEmpty (val))
                    return;

                _owner._manager.setAttribute (_owner._info, value, val);
            } else {
                String key = (String) getValueAt (row, 0);
                if (IdeUtils.isEmpty (key))
                    return;

                if (IdeUtils.isEmpty (value))
                    _owner._manager.removeAttribute (_owner._info, key);
                else
                    _owner._manager.setAttribute (_owner._info, key, value);
            }
        }
    }
}
