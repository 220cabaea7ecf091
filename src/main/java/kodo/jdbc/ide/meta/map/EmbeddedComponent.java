/*
 * Shows the field entries of an embedded mapping info as a read-only three-column table (name,
 * mapping type, shortened attributes), with a button that opens an EmbeddedDialog to edit them.
 * activate records the editor, info and manager, fills the table and registers as an info
 * listener. The listener callbacks refill the table when the tracked info changes, and passivate
 * or release unregisters it. checkInit builds the panel and table lazily. Edits made through the
 * dialog mark the component dirty through a DirtyAdapter, which also holds the dirty listeners.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import kodo.jdbc.ide.meta.MappingInfoAdapter;
import kodo.jdbc.ide.meta.MappingInfoComponent;
import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.MappingInfoManager;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * MappingEditorComponent that allows editing of embedded
 * MappingInfo instances.
 *
 */
public class EmbeddedComponent
    extends MappingInfoAdapter
    implements MappingInfoComponent,ActionListener,Dirty
{
    private static final Localizer _loc = Localizer.forPackage
        (EmbeddedComponent.class);

    /**
     * These three are set by activate and read by the callbacks and the edit button; they stay
     * null until the first activation.
     */
    private MappingInfoManager _manager;
    private MappingInfo _info;
    private MappingInfoEditor _editor;
    private final DirtyAdapter _dirty;
    private final MappingEditorFactory _factory;

    private JPanel _panel;
    private JTable _table;

    public EmbeddedComponent(MappingEditorFactory factory)
    {
        _factory = factory;
        // Dirty state and dirty listeners are delegated to this adapter, which is created with
        // this component.
        _dirty = new DirtyAdapter(this);
    }

    public String getMappingType()
    {
        return "embedded";
    }

    public JComponent getComponent()
    {
        checkInit();
        return _panel;
    }

    public void release()
    {
        // The shared lock keeps the manager reference consistent with a concurrent activate.
        synchronized (lock)
        {
            // Before the first activate there is no manager, and so no listener to remove.
            if (_manager == null)
                return;

            _manager.removeInfoListener(this);
        }
    }

    public void activate(MappingInfoEditor editor, MappingInfo info,
        MappingInfoManager manager, MappingInfo store)
    {
        // The UI is built before taking the lock, so the table model exists when init is called on
        // it.
        checkInit();
        synchronized (lock)
        {
            _info = info;
            _editor = editor;
            _manager = manager;

            // prefer the store for init when one is given
            if (store != null)
                getModel().init(store);
            else
                getModel().init(info);

            // Registering after init means the table already shows the current fields when change
            // callbacks start.
            _manager.addInfoListener(this);
        }
    }

    public void passivate()
    {
        // Passivation only unregisters the listener; the table keeps its last contents.
        release();
    }

    public void doValidation()
    {
    }

    public void actionPerformed(ActionEvent ae)
    {
        // Must run only after activate, since the user object is read from _editor. The dialog's
        // owner is the window holding the panel, or null if no panel exists.
        EmbeddedDialog dialog = new EmbeddedDialog
            (_panel == null ? null : SwingUtilities.getWindowAncestor(_panel),
            _factory, _manager, _info, (FieldMetaData) _editor.getUserObject());
        dialog.pack();
        IdeUtils.center(dialog, _panel);
        dialog.show();
        dialog.dispose();

        // The component is marked dirty every time the dialog closes, whether or not anything
        // changed. The table is then refilled from _info, never from a store.
        this.setDirty(true);
        getModel().init(_info);
    }

    private void checkInit()
    {
        // Returns at once after the first call, so the UI is built only once.
        if (_panel != null)
            return;

        _panel = new XPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // Row 0 holds the label, stretched on the left, and the edit button on the right. Row 1
        // holds the scrolled table, spanning both columns and taking all extra height.
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(2, 3, 2, 3);

        JLabel label = SLabel.getJLabel(_loc, "embedded-fields");
        _panel.add(label, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        JButton edit = new XButton(_loc.get("embedded-edit"));
        edit.addActionListener(this);
        gbc.weightx = 0;
        _panel.add(edit, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        _table = new XTable(new Model());

        JScrollPane pane = new XScrollPane(_table,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Preferred size of 200 by 170 pixels; horizontal scrolling is turned off, so wide
        // attribute text is not scrolled.
        pane.setPreferredSize(new Dimension(200, 170));
        _panel.add(pane, gbc);
    }

    public void attributeRemoved(MappingInfo info, String key, String val)
    {
        // Callbacks for other infos are ignored. The check uses identity, not equality, and the
        // same applies in each callback below.
        if (_info == info)
            getModel().init(info);
    }

    public void attributeChanged(MappingInfo info, String key, String oldVal,
        String newVal)
    {
        if (_info == info)
            getModel().init(info);
    }

    public void attributeKeyChanged(MappingInfo info, String key, String newKey)
    {
        if (_info == info)
            getModel().init(info);
    }

    public void typeChanged(MappingInfo info, String old, String newType)
    {
        if (_info == info)
            getModel().init(info);
    }

    private Model getModel()
    {
        checkInit();
        // The cast holds because checkInit is the only place that creates the table, and it always
        // uses a Model.
        return (Model) _table.getModel();
    }

    public boolean isDirty()
    {
        return _dirty.isDirty();
    }

    public void setDirty(boolean dirty)
    {
        _dirty.setDirty(dirty);
    }

    public void addDirtyListener(DirtyListener dl)
    {
        _dirty.addDirtyListener(dl);
    }

    public void removeDirtyListener(DirtyListener dl)
    {
        _dirty.removeDirtyListener(dl);
    }

    private static class Model
        extends AbstractTableModel
    {
        /**
         * Starts as the immutable empty list, so the table shows zero rows before the first init.
         */
        private List _fields;

        Model()
        {
            _fields = Collections.EMPTY_LIST;
        }

        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            return _fields.size();
        }

        public void init(MappingInfo info)
        {
            FieldMappingInfo[] fields = info.getFields();
            // The list wraps the array from getFields, so the rows reflect the fields as of the
            // last init.
            _fields = Arrays.asList(fields);
            fireTableDataChanged();
        }

        public Object getValueAt(int row, int col)
        {
            // Column 0 gives the field name, column 1 its mapping type, and any other index the
            // attribute summary.
            FieldMappingInfo field = (FieldMappingInfo) _fields.get(row);
            switch (col)
            {
                case 0:
                    return field.getName();
                case 1:
                    return field.getMappingType();
                default:
                {
                    StringBuffer buf = new StringBuffer();
                    String[] names = field.getAttributeNames();
                    // Pairs are appended as name="value" joined by commas. Appending stops once
                    // the text reaches 30 characters, even if attributes remain.
                    for (int i = 0; buf.length() < 30 && i < names.length; i++)
                    {
                        if (i != 0)
                            buf.append(',');
                        buf.append(names[i]);
                        buf.append("=\"");
                        buf.append(field.getAttribute(names[i]));
                        buf.append('\"');
                    }

                    // Over-long text is cut to 27 characters plus "...", giving exactly 30. For
                    // example, a 34-character buffer keeps characters 0 to 26. Text of exactly 30
                    // characters is cut too, even when nothing was left out.
                    if (buf.length() >= 30)
                    {
                        buf.delete(27, buf.length());
                        buf.append("...");
                    }
                    return buf;
                }
            }
        }

        public String getColumnName(int col)
        {
            switch (col)
            {
                case 0:
                    return _loc.get("embedded-name");
                case 1:
                    return _loc.get("embedded-type");
                case 2:
                    return _loc.get("embedded-attrs");
                default:
                    // Only indexes 0 to 2 exist, matching getColumnCount of 3.
                    throw new IllegalStateException();
            }
        }
    }
}
