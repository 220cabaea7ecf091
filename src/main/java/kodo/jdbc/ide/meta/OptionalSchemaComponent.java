/*
 * Edits one optional schema-name attribute of a mapping info: a check box switches a text field on
 * and off, and while the box is ticked the field's text is copied into the manager under
 * _attribute. getComponent builds the panel once, and selector buttons below the field fill it
 * from a table or column chooser. Document edits go through checkText, and box changes go through
 * itemStateChanged, which either copies the text or removes the attribute. activate loads a stored
 * value, or pushes the current text, and registers for attribute events; attributeChanged and
 * attributeRemoved carry manager changes back into the field and box.
 */
package kodo.jdbc.ide.meta;

import org.apache.commons.lang.StringUtils;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.TypeTransferable;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * <p>A {@link MappingInfoComponent} that displays a single optional schema
 * component. </p>
 *
 */
public class OptionalSchemaComponent
    extends MappingInfoAdapter
    implements Dirty, MappingInfoComponent, ItemListener, DocumentListener {

    /**
     * Supplies the validation message.
     */
    private static final Localizer _loc = Localizer.forPackage(OptionalSchemaComponent.class);

    /**
     * Kinds of schema element: one picks the drag type key in getComponent, and TABLE or COLUMN
     * picks the selector result in setFromSelector.
     */
    public static final int SCHEMA = 1;
    public static final int TABLE = 2;
    public static final int COLUMN = 3;

    // ui
    private DirtyAdapter _dirty;
    private final String _attribute;
    private final int _type;
    /**
     * Optional; each selector becomes a button on its own row, and both it and _label must be set
     * before getComponent runs.
     */
    private ValueSelector[] _selectors;
    private SLabel _label;
    /**
     * May stay null until setMappingType; getMappingType then throws IllegalStateException.
     */
    private String _mapping;
    private JPanel _panel;
    private JTextField _field;
    private JCheckBox _enabled;

    // state
    private MappingInfo _info;
    /**
     * Null before activate and after passivate.
     */
    private MappingInfoManager _manager;

    public OptionalSchemaComponent(int schemaType, String attribute) {
        this(schemaType, attribute, null);
    }

    public OptionalSchemaComponent(int schemaType, String attribute,
        String mappingType) {
        _type = schemaType;
        _attribute = attribute;
        _mapping = mappingType;
        _dirty = new DirtyAdapter(this);
    }

    public void setMappingType(String type) {
        _mapping = type;
    }

    public String getMappingType() {
        if (_mapping == null)
            throw new IllegalStateException("MappingType = null");
        return _mapping;
    }

    public void setLabel(SLabel label) {
        _label = label;
    }

    public void setSelectors(ValueSelector[] selectors) {
        _selectors = selectors;
    }

    //////////////////////
    // Dirty Implementation
    //////////////////////

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }
    
    public JComponent getComponent() {
        if (_panel != null)
            return _panel;

        _panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 3, 2, 3);
        gbc.weightx = 1;
        gbc.weighty = .5;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH ;
    
        _field = new XTextField();
        _field.getDocument().addDocumentListener(this);
        _field.setFont(FontFactory.inputLabelPlain());
        _dirty.manage(_field);

        // Maps the kind to a drag type key, e.g. TABLE gives "schema-table"; any other value
        // installs no listener.
        String type = null;
        switch (_type) {
        case SCHEMA: type = "schema"; break;
        case TABLE: type = "table"; break;
        case COLUMN: type = "column"; break;
        }
        if (type != null)
            TypeTransferable.installTypeListener("schema-" + type, _field);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        _enabled = new XCheckBox(_label.getLabel());
        _enabled.setFont(FontFactory.inputLabelPlain());
        _enabled.setToolTipText(_label.getDesc());
        _enabled.addItemListener(this);
        _dirty.manage(_enabled);

        _panel.add(_enabled, gbc);
        // The field skips column 1, starting at gridx 2, and fills the rest of row 0 horizontally.
        gbc.gridx += 2;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_field, gbc);
    
        // Selector rows start at row 1 in column 0; a null array simply adds no buttons.
        for (int i = 0; _selectors != null && i < _selectors.length; i++) {
            final ValueSelector selector = _selectors[i];

            gbc.weightx = 0;
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.NONE;
            JButton add = new XButton(_selectors[i].getLabel());
            add.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // invokeLater lets the button's click finish before the selector is shown.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setFromSelector(selector);
                        }
                    });
                }
            });
            add.setFont(FontFactory.inputLabelPlain());
            _panel.add(add, gbc);
        }

        return _panel;
    }

    /**
     * show returning false means the user cancelled and the field is left as is. Only TABLE and
     * COLUMN can read a value, so any other kind throws IllegalArgumentException. The new text
     * fires document events, so checkText then pushes it into the manager.
     */
    private void setFromSelector(ValueSelector selector) {
        if (!selector.show())
            return; // cancelled 

        String value;
        switch (_type) {
        case TABLE: value = ((TableSelector) selector).getTableName(); break;
        case COLUMN: value = ((ColumnSelector) selector).getColumnName(); break;
        default: throw new IllegalArgumentException();
        }

        _field.setText(value);
    }

    /**
     * An unticked box passes validation. A ticked box with null or whitespace-only text, e.g. "
     * ", throws a ValidationException aimed at the field. The null checks let this run before
     * getComponent.
     */
    public void doValidation() {
        if (_enabled != null && !_enabled.isSelected())
            return;

        if (_field != null && (_field.getText() == null 
            || _field.getText().trim ().length() == 0))
            throw new Validator.ValidationException(_loc.get(
                "optionalschema-error"), _field);
    }

    public void activate(MappingInfoEditor editor, MappingInfo info,
        MappingInfoManager manager, MappingInfo store) {
        synchronized (lock) {
            _info = info;
            _manager = manager;
            getComponent();

            // With a store, dirty tracking is paused. The text is replaced only when the stored
            // value differs, which avoids extra document events. The box ends ticked exactly when
            // the stored value is non-null. A null stored value leaves the old text in the field
            // but unticks the box.
            if (store != null) {
                _dirty.setManage(false);
                String val = store.getAttribute(_attribute);
                if (val != null && !val.equals(_field.getText()))
                    _field.setText(val);
                _enabled.setSelected(val != null);
                _dirty.setManage(true);
            } else if (_enabled.isSelected())
                _manager.setAttribute(info, _attribute, _field.getText());

            _manager.addInfoListener(this);
        }
    }

    public void passivate() {
        synchronized (lock) {
            // Does nothing if activate never ran. Otherwise it removes the attribute from the info
            // before unregistering.
            if (_manager == null)
                return;
            _manager.removeAttribute(_info, _attribute);
            release();
            _manager = null;
            _info = null;
        }
    }

    public void release() {
        synchronized (lock) {
            if (_manager != null)
                _manager.removeInfoListener(this);
        }
    }

    /**
     * The field is enabled to match the box. Ticking copies the text through checkText, while
     * unticking removes the attribute even when the text is non-empty.
     */
    public void itemStateChanged(ItemEvent ie) {
        synchronized (lock) {
           _field.setEnabled(ie.getStateChange() == ItemEvent.SELECTED);
            if (_enabled.isSelected())
                checkText();
            else
                _manager.removeAttribute(_info, _attribute);
        }
    }

    /**
     * Does nothing while the box is clear; empty text (by IdeUtils.isEmpty) removes the attribute
     * rather than storing an empty value.
     */
    private void checkText() {
        synchronized (lock) {
            if (!_enabled.isSelected())
                return;
            
            String val = _field.getText();
            if (IdeUtils.isEmpty(val))
                _manager.removeAttribute(_info, _attribute);
            else
                _manager.setAttribute (_info, _attribute, val);
        }
    }

    /**
     * All three document callbacks share checkText, so each edit updates the manager at once.
     */
    public void insertUpdate(DocumentEvent de) {
        checkText();
    }

    public void changedUpdate(DocumentEvent de) {
        checkText();
    }

    public void removeUpdate(DocumentEvent de) {
        checkText();
    }

    /**
     * Unticking here fires itemStateChanged, which disables the field and removes the attribute
     * from the manager again.
     */
    public void attributeRemoved(MappingInfo info, String key, String val) {
        if (info == _info && _attribute.equals(key))
            _enabled.setSelected(false);
    }

    public void attributeChanged(MappingInfo info, String key, String old,
        String newVal) {
        // Empty-to-empty changes are ignored. The text is set only when it differs, so the
        // document events it fires do not loop back through checkText with the same value. Any
        // accepted change leaves the box ticked.
        if (info == _info && _attribute.equals(key)) {
            if (IdeUtils.isEmpty(_field.getText()) && 
                IdeUtils.isEmpty(newVal))
                return;
            if (!StringUtils.equals(_field.getText(), newVal))
                _field.setText(newVal);
            if (!_enabled.isSelected())
                _enabled.setSelected(true);
        }
    }
}
