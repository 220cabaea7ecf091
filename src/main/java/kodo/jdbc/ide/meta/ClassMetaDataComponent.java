/*
 * Builds a Swing form that edits one class's persistence metadata and copies the edited values
 * back into that metadata. The constructor calls init, which creates the general, cache, detach,
 * JDBC and extension sections, seeds each control from the metadata, and registers each editable
 * control with one shared dirty tracker. Item changes on the superclass, identity and cache
 * controls re-run doChecks, which enables or disables the controls that depend on them.
 * doValidation checks the current control contents and throws on bad input, while setValues writes
 * them into the metadata and clears the dirty flag.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.IdeException;
import com.belridex.ide.ui.ClassTextField;
import com.belridex.ide.ui.DisabledTextListener;
import com.belridex.ide.ui.FormPanel;
import com.belridex.ide.ui.NumberValue;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.RadioPicker;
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

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Component for editing metadata for an entire class.
 */
public class ClassMetaDataComponent implements Validator, Dirty, ItemListener {

    private static final Localizer _loc = Localizer.forPackage
        (ClassMetaDataComponent.class);

    private static final String HELP_PREFIX = "cmd-help-";

    /**
     * Labels for the three cache radio options; init and doChecks compare the picker's selection
     * against these same objects.
     */
    private static final String CACHE_DEFAULT = _loc.get("cmd-cache-default");
    private static final String CACHE_NONE = _loc.get("cmd-cache-none");
    private static final String CACHE_NAMED = _loc.get("cmd-cache-named");

    private static final String[] _cacheValues = new String[]{
        CACHE_DEFAULT,
        CACHE_NONE,
        CACHE_NAMED
    };

    // identity types: 1 = datastore, 2 = application
    private static final NumberValue[] _idValues = new NumberValue[]{
        new NumberValue(_loc.get("cmd-oid-ds"), ClassMetaData.ID_DATASTORE),
        new NumberValue(_loc.get("cmd-oid-app"), ClassMetaData.ID_APPLICATION),
    };

    /**
     * First entry of the superclass combo, meaning no persistent superclass is chosen; doChecks
     * and getSuperClassValue both test for it.
     */
    private static final String SUPER_NULL = 
        _loc.get("cmd-pc-superclass-null");

    /**
     * Choices for the delete-action combo; setValues stores the selected text as the
     * jdbc-ref-delete-action extension unless it is "none".
     */
    private static final String[] _fkActions = new String[]{
        "none",
        "default",
        "exception",
        "cascade",
        "null",
        "exception-deferred",
        "cascade-deferred"
    };

    // detachable settings, parallel to _detachLabels
    private static final int[] _detachConstants = new int[]{
        ClassMetaData.DETACH_TRUE,
        ClassMetaData.DETACH_FALSE,
        ClassMetaData.DETACH_SERIALIZE,
    };

    /**
     * Must keep the same length and order as _detachConstants, because both init and setValues map
     * between the two arrays by index.
     */
    private static final String[] _detachLabels = new String[]{
        "true",
        "false",
        "serialize"
    };

    /**
     * Collects the dirty state of every control registered through manage, so the whole form
     * reports one dirty flag.
     */
    private DirtyAdapter _dirty;
    /**
     * Used by the object-id class field and by getSuperClassValue to resolve class names.
     */
    private ClassLoader _loader;

    private JPanel _panel;
    private NumberValueBox _id;
    /**
     * Stays null when the described type has no superclass other than Object; getSuperClassValue
     * and doChecks check for that.
     */
    private JComboBox _super;
    private ClassTextField _oid;
    private JComboBox _fk;
    private JCheckBox _auto;
    private JComboBox _detach;

    private RadioPicker _cache;
    private JTextField _timeout;
    private JTextField _cacheName;
    private ClassMetaData _meta;

    private ExtensionsComponent _ext;

    /**
     * The dirty adapter is created before init, because init registers each control with it.
     */
    public ClassMetaDataComponent(ClassMetaData meta, ClassLoader loader) {
        _meta = meta;
        _loader = loader;
        if (_loader == null)
            _loader = Thread.currentThread().getContextClassLoader();

        _dirty = new DirtyAdapter(this);

        init();
    }

    /**
     * Return a list of all strict superclasses of this class other than
     * Object, plus a notification string for no superclass at the top
     * of the list.
     */
    private String[] getSuperClasses() {
        List classes = new ArrayList();
        Class cls = _meta.getDescribedType().getSuperclass();
        // Walks up the chain, skipping Object; for C extends B extends Object the list becomes
        // [B], and then [SUPER_NULL, B] after the check below.
        while (cls != null) {
            if (!Object.class.equals(cls))
                classes.add(cls.getName());

            cls = cls.getSuperclass();
        }

        // The placeholder is added only when a real superclass exists, so an empty result lets
        // init show a plain label instead of a combo.
        if (classes.size() > 0)
            classes.add(0, SUPER_NULL);

        return (String[]) classes.toArray(new String[classes.size()]);
    }

    /**
     * Lays out a two-column grid: general (rows 0–1) and cache (row 2) in column 0, and detach
     * (row 0), JDBC (row 1) and extensions (row 2) in column 1.
     */
    private void init() {
        _panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(3, 2, 3, 2);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;

        // general stuff
        FormPanel form = new FormPanel(SLabel.get(_loc, "cmd-general"));
        form.addLabel(SLabel.get(_loc, "cmd-class"), 
            _meta.getDescribedType().getName(), true);
        _panel.add(form, gbc);

        String[] supers = getSuperClasses();
        if (supers.length > 0) {
            // The current persistent superclass is passed as the combo's selection; null becomes a
            // null name.
            Class superCls = _meta.getPCSuperclass ();
            String superName = (superCls == null) ? null : superCls.getName();

            _super = form.addComboBox(SLabel.get(_loc, "cmd-pc-superclass"),
                supers, superName, true);

            _super.addItemListener(this);
            _dirty.manage(_super);
        } else
            form.addLabel(SLabel.get(_loc, "cmd-pc-superclass"), 
                _loc.get("cmd-pc-superclass-none"), true);

        _id = new NumberValueBox(_idValues, _meta.getIdentityType());
        _dirty.manage(_id);
        form.addComponent(SLabel.get(_loc, "cmd-identity"), 
            _id, true, false, false);
        _id.addItemListener(this);

        // Null is not accepted as an object-id class; doValidation runs the field's own checks
        // only while it is enabled.
        _oid = new ClassTextField(_meta.getObjectIdClass(), _loader);
        DisabledTextListener.install(_oid);
        _oid.setAllowNull(false);
        _dirty.manage(_oid);
        form.addComponent(SLabel.get(_loc, "cmd-oid"), 
            _oid.getSelectPanel(), false, true, false);

        // gridy becomes 2 because the general section spans rows 0 and 1.
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 1;

        // cache-related stuff
        form = new FormPanel(SLabel.get(_loc, "cmd-cache"));
        _panel.add(form, gbc);

        // Maps the stored cache name to a radio option: "true" gives default, "false" gives none,
        // another non-empty name gives named, and an empty name stays at default.
        String cacheVal = CACHE_DEFAULT;
        if (!"true".equals(_meta.getDataCacheName())) {
            if ("false".equals(_meta.getDataCacheName()))
                cacheVal = CACHE_NONE;
            else if (!IdeUtils.isEmpty(_meta.getDataCacheName()))
                cacheVal = CACHE_NAMED;
        }

        _cache = form.addRadioPicker(SLabel.get(_loc, "cmd-docache"),
            _cacheValues, cacheVal, true, false);
        _cache.addItemListener(this);
        _dirty.manage(_cache);

        String cacheName = null;
        // A reference comparison works here because cacheVal always holds one of the constant
        // objects assigned above.
        if (cacheVal == CACHE_NAMED)
            cacheName = _meta.getDataCacheName();

        _cacheName = form.addTextField(SLabel.get(_loc, "cmd-cachename"),
            cacheName, 7);
        _dirty.manage(_cacheName);

        String timeout = null;
        // A stored timeout of -1 is shown as an empty field; any other value is shown as its
        // decimal text, e.g. 30 becomes "30".
        if (_meta.getDataCacheTimeout() != -1)
            timeout = Integer.toString(_meta.getDataCacheTimeout());

        _timeout = form.addTextField(SLabel.get(_loc, "cmd-timeout"),
            timeout, 2);
        _dirty.manage(_timeout);

        // Starts the second column at row 0.
        gbc.gridx++;
        gbc.gridy = 0;
        gbc.gridheight = 1;

        // detach-related
        form = new FormPanel(SLabel.get(_loc, "cmd-detach"));
        _panel.add(form, gbc);

        // Falls back to the "false" label when the stored detachable value matches none of
        // _detachConstants.
        String detach = "false";
        for (int i = 0; i < _detachConstants.length; i++)
            if (_meta.getDetachable() == _detachConstants[i]) {
                detach = _detachLabels[i];
                break;
            }

        _detach = form.addComboBox(SLabel.get(_loc, "cmd-detachable"),
            _detachLabels, detach);
        _dirty.manage(_detach);

        gbc.gridy += gbc.gridheight;

        // JDBC-related stuff
        form = new FormPanel(SLabel.get(_loc, "cmd-jdbc"));
        _panel.add(form, gbc);

        // The delete-action combo and the auto-increment box are seeded from the metadata's string
        // and boolean extensions.
        _fk = form.addComboBox(SLabel.get(_loc, "cmd-fk"), _fkActions,
            _meta.getStringExtension("jdbc-ref-delete-action"));
        _dirty.manage(_fk);

        _auto = form.addCheckBox(SLabel.get(_loc, "cmd-auto"), 
            _meta.getBooleanExtension("jdbc-auto-increment"));
        _dirty.manage(_auto);

        // extensions
        _ext = new ExtensionsComponent(_meta, "class-ext-");
        _dirty.manage(_ext);

        JPanel ePanel = new XPanel(new GridBagLayout());
        ePanel.setBorder(BorderFactory.createTitledBorder(_loc.get("cmd-ext")));
        // Places the extensions box in row 2 of the second column.
        gbc.gridy += gbc.gridheight;
        _panel.add(ePanel, gbc);

        GridBagConstraints egbc = new GridBagConstraints();
        egbc.gridx = 0;
        egbc.gridy = 0;
        egbc.gridwidth = 1;
        egbc.gridheight = 1;
        egbc.weightx = 1;
        egbc.weighty = 1;
        egbc.anchor = GridBagConstraints.NORTH;
        egbc.fill = GridBagConstraints.BOTH;

        // Declared final so the edit button's listener can refresh the table after the dialog
        // closes.
        final JTable ext = new XTable(_ext.getKodoModel());
        IdeUtils.setTableScroll(ext, 3);
        JScrollPane extScroll = new XScrollPane(ext, 20, 31);
        extScroll.setPreferredSize(new Dimension(200, 100));
        ePanel.add(extScroll, egbc);
        ext.getTableHeader().setFont(FontFactory.plain());
        ext.setFont(FontFactory.plain());

        egbc.gridx++;
        egbc.weightx = 0;
        egbc.weighty = 0;
        egbc.anchor = GridBagConstraints.NORTHWEST;
        egbc.fill = GridBagConstraints.NONE;

        JButton edit = new XButton(_loc.get("cmd-ext-edit"));
        edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Opens the extension dialog titled with the class name, then revalidates and
                // repaints the table so it shows any changed entries.
                _ext.setFromDialog(_loc.get("cmd-ext-dialog", 
                    _meta.getDescribedType().getName()), _panel);
                ext.revalidate();
                ext.repaint();
            }
        });
        ePanel.add(edit, egbc);

        // Runs once so the initial enabled states match the loaded values, before any item event
        // fires.
        doChecks();
    }

    public void setDirty(boolean dirty) {
        _dirty.setDirty(dirty);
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

    private String getHelp(String attribute) {
        return IdeUtils.getSafe(_loc, HELP_PREFIX + attribute);
    }

    public void setValues() {
        // Extensions are written first; the two JDBC extensions are added later in this method.
        _ext.setValues();

        // Identity is stored before the object-id class because the next statement reads it back
        // from the metadata.
        _meta.setIdentityType(_id.getIntValue());
        _meta.setPCSuperclass (getSuperClassValue());
        _meta.setObjectIdClass(_oid.isEnabled() 
            && _meta.getIdentityType() == ClassMetaData.ID_APPLICATION
            ? _oid.getClassValue() : null);

        // Resets the cache name and timeout so that each branch below only writes the values that
        // apply to the chosen option.
        _meta.setDataCacheName(null);
        _meta.setDataCacheTimeout(-1);

        if (CACHE_NONE.equals(_cache.getSelectedItem()))
            _meta.setDataCacheName("false");
        else {
            // Only a positive whole number is stored as the timeout; empty, zero, negative or
            // unparsable text leaves the -1 set above, e.g. "30" stores 30 while
            // "abc" or "0" stores -1.
            try {
                if (!IdeUtils.isEmpty(_timeout.getText()) 
                    && 0 < Integer.parseInt(_timeout.getText()))
                    _meta.setDataCacheTimeout(Integer.parseInt
                        (_timeout.getText()));
            } catch (NumberFormatException nfe) {
            }

            // A named cache with a blank name keeps the null name set above.
            if (CACHE_NAMED.equals(_cache.getSelectedItem())
                && !IdeUtils.isEmpty(_cacheName.getText()))
                _meta.setDataCacheName(_cacheName.getText());
        }

        // Falls back to 0 when the selected label matches no entry in _detachLabels.
        int detach = 0;
        for (int i = 0; i < _detachLabels.length; i++)
            if (_detach.getSelectedItem().equals(_detachLabels[i])) {
                detach = _detachConstants[i];
                break;
            }
        _meta.setDetachable(detach);

        if (!"none".equals(_fk.getSelectedItem()))
            _meta.addExtension("jdbc-ref-delete-action",
                _fk.getSelectedItem());

        if (_auto.isSelected())
            _meta.addExtension("jdbc-auto-increment", Boolean.TRUE);

        // Cleared last, once all values are copied, so the form reads as unchanged.
        _dirty.setDirty(false);
    }

    private Class getSuperClassValue() {
        if (_super == null)
            return null;

        // Returns null both when there is no superclass combo and when the placeholder is
        // selected.
        String sel = _super.getSelectedItem().toString();
        if (SUPER_NULL.equals(sel))
            return null;

        try {
            // Loads through the component's loader without running static initializers; any
            // failure becomes an IdeException carrying the class name.
            return Class.forName(sel, false, _loader);
        } catch (Exception e) {
            throw new IdeException("nocls:" + sel);
        }
    }

    public void doValidation() {
        _ext.doValidation();

        // The object-id check runs only while that field is enabled, and its error is re-thrown
        // with a message that includes the entered text.
        if (_oid != null && _oid.isEnabled()) {
            try {
                _oid.doValidation();
            } catch (ValidationException ve) {
                throw new ValidationException
                    (_loc.get("cmd-validation-oid", _oid.getText()), _oid, ve);
            }
        }

        if (CACHE_NAMED.equals(_cache.getSelectedItem())
            && IdeUtils.isEmpty(_cacheName.getText())) {
            throw new ValidationException
                (_loc.get("cmd-validation-cache-name"), _cacheName);
        }

        // A blank timeout passes; for text, "30", "0" and "-1" pass, while "-5" and "abc" are
        // rejected.
        if (!IdeUtils.isEmpty(_timeout.getText())) {
            try {
                int val = Integer.parseInt(_timeout.getText());
                // Negative timeouts are rejected except -1; note setValues never stores 0.
                if (val < 0 && val != -1)
                    throw new ValidationException
                        (_loc.get("cmd-validation-timeout", val + ""), 
                            _timeout);
            } catch (NumberFormatException nfe) {
                throw new ValidationException
                    (_loc.get("cmd-validation-timeout", _timeout.getText()), 
                        _timeout);
            }
        }
    }

    private void doChecks() {
        // Identity can be edited only while no persistent superclass is chosen; with no superclass
        // combo it keeps its current state.
        if (_super != null)
            _id.setEnabled(SUPER_NULL.equals(_super.getSelectedItem()));

        // The object-id class applies only to editable application identity (value 2).
        _oid.setEnabled(_id.isEnabled() 
            && _id.getIntValue() == 2);

        _cacheName.setEnabled(CACHE_NAMED.equals(_cache.getSelectedItem()));
        // The name field needs the named option, and the timeout field is off only when caching is
        // set to none.
        _timeout.setEnabled(!CACHE_NONE.equals(_cache.getSelectedItem()));
        
        // Auto-increment applies only to datastore identity (value 1), and a checked box is
        // cleared when it becomes disabled so setValues won't store it.
        _auto.setEnabled(_id.getIntValue() == 1);
        if (!_auto.isEnabled() && _auto.isSelected())
            _auto.setSelected(false);
    }

    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Registered on the superclass, identity and cache controls, so any change to them re-computes
     * the enabled states.
     */
    public void itemStateChanged(ItemEvent ice) {
        doChecks();
    }
}
