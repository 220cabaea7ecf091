/*
 * Edits one required schema-name attribute of a mapping info through a labeled text field, and
 * copies its text into the manager under _attribute on every edit. getComponent builds the panel
 * once, with the label and field on row 0 and one selector button per row below them that fills
 * the field from a table or column chooser. Document events all run checkText, which sets the
 * attribute or removes it when the text is empty. activate loads the stored value or pushes the
 * current text, then registers for attribute events; attributeChanged and attributeRemoved carry
 * manager changes back into the field. passivate removes the attribute and unregisters.
 */
package kodo.jdbc.ide.meta;

import org.apache.commons.lang.StringUtils;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XLabel;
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

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

/**
 * <p>A {@link MappingInfoComponent} that displays a single schema component.
 * </p>
 *
 */
public class SingleSchemaComponent
    extends MappingInfoAdapter
    implements Dirty, MappingInfoComponent, DocumentListener {

    /**
     * Supplies the validation message, which has the attribute key filled in.
     */
    private static final Localizer _loc = Localizer.forPackage(SingleSchemaComponent.class);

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
    private ValueSelector[] _selectors;
    /**
     * Must be set before getComponent, which reads it for the label text and tooltip.
     */
    private SLabel _label;
    private String _mapping;
    private JPanel _panel;
    private JTextField _field;

    // state
    private MappingInfoManager _manager;
    private MappingInfo _info;
    private MappingInfo _store;

    public SingleSchemaComponent(int schemaType, String attribute) {
        this(schemaType, attribute, null);
    }

    public SingleSchemaComponent(int schemaType, String attribute,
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
        gbc.fill = GridBagConstraints.BOTH;

        _field = new XTextField();
        // Caps the field's maximum size at 150 by 100 pixels.
        _field.setMaximumSize(new Dimension(150, 100));
        _field.getDocument().addDocumentListener(this);
        _field.setFont(FontFactory.inputLabelPlain());

        _dirty.manage(_field);

        // Maps the kind to a drag type key, e.g. COLUMN gives "schema-column"; any other value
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

        JLabel label = new XLabel(_label.getLabel());
        label.setToolTipText(_label.getDesc());
        // Associates the label with the field, so focus and accessibility go to the field.
        label.setLabelFor(_field);
        label.setFont(FontFactory.inputLabelPlain());
        _panel.add(label, gbc);
        gbc.gridx += 2;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_field, gbc);

        // Selector rows start at row 1 in column 0; a null array adds no buttons.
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
     * show returning false means the user cancelled. Only TABLE and COLUMN can read a value, so
     * any other kind throws IllegalArgumentException. setText fires document events, so checkText
     * stores the new value.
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
     * Any empty text by IdeUtils.isEmpty fails, because there is no check box to opt out. The null
     * check lets this run before getComponent.
     */
    public void doValidation() {
       if (_field != null && IdeUtils.isEmpty(_field.getText()))
            throw new Validator.ValidationException(_loc.get(
                "singleschema-error", _attribute), _field);
    }

    public void activate(MappingInfoEditor editor, MappingInfo info,
        MappingInfoManager manager, MappingInfo store) {
        synchronized (lock) {
            _manager = manager;
            _info = info;
            getComponent();

            // Only dirty tracking is paused, so the document events from setText still reach
            // checkText and write the stored value to the manager, or remove it when the value is
            // empty.
            if (store != null) {
                _dirty.setManage(false);
                _field.setText(store.getAttribute(_attribute));
                _dirty.setManage(true);
            } else
                _manager.setAttribute(_info, _attribute, _field.getText());

            _manager.addInfoListener(this);
        }
    }

    public void passivate() {
        synchronized (lock) {
            // Does nothing if activate never ran. Otherwise it removes the attribute before
            // unregistering and clearing state.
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
     * Unlike the optional variant there is no enable gate: empty text removes the attribute, and
     * any other text sets it.
     */
    protected synchronized void checkText() {
        synchronized (lock) {
            String val = _field.getText();
            if (IdeUtils.isEmpty(val))
                _manager.removeAttribute(_info, _attribute);
            else
                _manager.setAttribute(_info, _attribute, val);
        }
    }

    public void insertUpdate(DocumentEvent de) {
        checkText();
    }

    public void changedUpdate(DocumentEvent de) {
        checkText();
    }

    public void removeUpdate(DocumentEvent de) {
        checkText();
    }
        
    public void attributeRemoved(MappingInfo info, String key, String old) {
        // Clears a non-empty field; the removeUpdate this fires runs checkText, which sees empty
        // text and removes the attribute.
        if (_info == info && _attribute.equals(key)) {
            synchronized (lock) {
                if (!IdeUtils.isEmpty(_field.getText())) {
                    _field.setText(null);
                }
            }
        }
    }

    public void attributeChanged(MappingInfo info, String key, String old,
        String newVal) {
        if (_info == info && _attribute.equals(key)) {
            // Empty-to-empty changes are ignored, and the text is set only when it differs, so the
            // document events it fires do not re-store the same value.
            if (IdeUtils.isEmpty(_field.getText()) && 
                IdeUtils.isEmpty(newVal))
                return;
            if (!StringUtils.equals(_field.getText(), newVal))
                _field.setText(newVal);
        }
    }
}
