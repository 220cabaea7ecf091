/*
 * Builds a Swing form that edits one FieldMetaData and writes the edits back to it. The
 * constructor reads the metadata into widgets on a GridBagLayout panel: a general form, a fetch
 * and lock form, a form chosen by the field's type code, and an extensions table. Every editable
 * widget is registered with a DirtyAdapter, so isDirty reports user changes until setValues copies
 * the widget state back and clears the flag. doChecks enables or disables widgets from the chosen
 * management mode and reruns on item events from the management box, the fetch picker and the lock
 * box. doValidation checks the fetch and lock entries; setValues itself checks neither.
 */
package kodo.jdbc.ide.meta;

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
import com.belridex.ide.util.ClassIconBuilder;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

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
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 *    Represents a {@link FieldMetaData} object.
 */
public class FieldMetaDataComponent implements Validator, Dirty,
    ItemListener, PropertyChangeListener
{
    private static final Localizer _loc = Localizer.forPackage
        (FieldMetaDataComponent.class);
    /**
     * Choices for the management box; the int is what getManagement and setManagement exchange,
     * and doChecks treats 3 as persistent and 1 as transactional.
     */
    private static final NumberValue[] _persistentValues = new NumberValue[] {
        new NumberValue ("persistent",         3),
        new NumberValue ("not persistent",     0),
        new NumberValue ("transactional",      1) };
    /**
     * Null-handling choices read from and written to the metadata's null value, with -1 offered as
     * the unset entry.
     */
    private static final NumberValue[] _nullValues = new NumberValue[] {
        new NumberValue ("unset",              -1),
        new NumberValue ("none",               0),
        new NumberValue ("default value",      1),
        new NumberValue ("throw exception",    2) };
    /**
     * Delete-action names offered in every foreign-key combo box; setValues stores the chosen name
     * as an extension unless it is "none", which leaves the extension removed.
     */
    private static final String[] _fkActions = new String[] {
        "none",
        "default",
        "exception",
        "cascade",
        "null",
        "exception-deferred",
        "cascade-deferred"
    };
    /**
     * Localized labels for the fetch picker; setValues, doValidation and doChecks compare the
     * picker's selection against these same strings.
     */
    private static final String DEFAULT			 = _loc.get ("fmd-fetch-default");
    private static final String CUSTOM			 = _loc.get ("fmd-fetch-custom");
    private static final String ALWAYS_FETCH	 = _loc.get ("fmd-fetch-always");
    private static final String NEVER_FETCH  	 = _loc.get ("fmd-fetch-never");
	/**
	 * Order in which the fetch choices appear in the radio picker.
	 */
	private static final String[] _fetches = new String[] {
		DEFAULT,
		ALWAYS_FETCH,
		NEVER_FETCH,
		CUSTOM
	};

    /**
     * Metadata being edited; init reads it and only setValues writes to it.
     */
    private FieldMetaData _fmd;
    private DirtyAdapter _dirty;
    /**
     * Edits the field's extensions; setValues writes it before any other value.
     */
    private ExtensionsComponent _ext;
    /**
     * Loader the class text fields use for element and key types; the constructor replaces null
     * with the context loader.
     */
    private ClassLoader _loader;
    private JPanel _panel;
    private NumberValueBox _persistent;
    private JCheckBox _pk;
    private NumberValueBox _null;
    private JCheckBox _embed;
    private RadioPicker _dfg;
    private JTextField _fetch;
    private JCheckBox _lock;
    private JTextField _lockGroup;
    private JTextField _inverse;
    private JCheckBox _dependent;
    /**
     * This and the element and key widgets below are created only for the type codes that need
     * them, so they stay null otherwise and every later use checks for null.
     */
    private JComboBox _refDelete;
    private JCheckBox _elementEmbed;
    private ClassTextField _elementType;
    private JCheckBox _keyEmbed;
    private ClassTextField _keyType;
    private JComboBox _keyDelete;

    /**
     * Builds the whole UI at once, so the widgets show the metadata's values as they stand at
     * construction time.
     */
    public FieldMetaDataComponent (FieldMetaData fmd, ClassLoader loader)
    {
        _fmd = fmd;
        _loader = loader;
        if (_loader == null)
            _loader = Thread.currentThread ().getContextClassLoader ();
        // Created before init because init registers each editable widget with it.
        _dirty = new DirtyAdapter (this);
        init ();
    }

    /**
     * Lays out two columns: the general form spans rows 0 and 1 of column 0 with the fetch and
     * lock form at row 2, while column 1 holds the type-specific form at row 0 and the extensions
     * panel at row 2.
     */
    private void init ()
    {
        _panel = new XPanel (new GridBagLayout ());
        // Lets property changes on the panel reach propertyChange, which can rerun doChecks.
        _panel.addPropertyChangeListener (this);
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets (3, 2, 3, 2);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;

        FormPanel form = new FormPanel (SLabel.get (_loc, "fmd-general"));
        form.addLabel (SLabel.get (_loc, "fmd-field"), _fmd.getName (), true);
        _panel.add (form, gbc);
        form.addLabel (SLabel.get (_loc, "fmd-type"), _fmd.getType ().getName (),
            true, ClassIconBuilder.getIconForClass (_fmd.getType ()));
        _panel.add (form, gbc);
        // Starts on the metadata's management value; its item events rerun doChecks so dependent
        // widgets follow the choice.
        _persistent = new NumberValueBox (_persistentValues,
            _fmd.getManagement ());
        _persistent.addItemListener (this);
        form.addComponent (SLabel.get (_loc, "fmd-persistent"), _persistent, true,
            false, false);
        _dirty.manage (_persistent);
        _pk = form.addCheckBox (SLabel.get (_loc, "fmd-pk"),
            _fmd.isPrimaryKey (), true);
        _dirty.manage (_pk);
        _null = new NumberValueBox (_nullValues, _fmd.getNullValue ());
        form.addComponent (SLabel.get (_loc, "fmd-null"), _null, true, false, false);
        _dirty.manage (_null);
        _embed = form.addCheckBox (SLabel.get (_loc, "fmd-embed"),
        	_fmd.isEmbedded (), true);
        _dirty.manage (_embed);
        _inverse = form.addTextField (SLabel.get (_loc, "fmd-inverse"),
            _fmd.getInverseOwner (), 10);
        _dirty.manage (_inverse);

        // Moves below the two rows the general form spans, so the next form starts at row 2.
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = 1;
        
        form = new FormPanel (SLabel.get (_loc, "fmd-fetchlock"));
        _panel.add (form, gbc);
        _dfg = form.addRadioPicker (SLabel.get (_loc, "fmd-dfg"), _fetches);
        boolean custom = false;
        // An explicit default-fetch-group flag wins, giving always when true and never when false;
        // otherwise a named fetch group gives custom, and anything else gives default.
        if (_fmd.isDefaultFetchGroupExplicit () && _fmd.isInDefaultFetchGroup ())
			_dfg.setSelectedItem (ALWAYS_FETCH);
		else if (_fmd.isDefaultFetchGroupExplicit () && !_fmd.isInDefaultFetchGroup ())
			_dfg.setSelectedItem (NEVER_FETCH);
		else if (_fmd.getFetchGroup () != null) {
			custom = true;
			_dfg.setSelectedItem (CUSTOM);
		} else
			_dfg.setSelectedItem (DEFAULT);
        _dirty.manage (_dfg);
        // Shows the stored group name whatever the choice; doChecks enables the field only for the
        // custom choice.
        _fetch = form.addTextField (SLabel.get (_loc, "fmd-fetch"),
        	_fmd.getFetchGroup (), 7);
        _dirty.manage (_fetch);
        
        // The box stands for the "default" lock group and the text field for any other group, so
        // the field starts empty when the box starts checked.
        _lock = form.addCheckBox (SLabel.get (_loc, "fmd-lock"), _fmd.getLockGroup () ==
            "default");
        _lockGroup = form.addTextField (SLabel.get (_loc, "fmd-lockgrp"),
            _lock.isSelected () ? null : _fmd.getLockGroup (), 7);
        _dirty.manage (_lock);
        _dirty.manage (_lockGroup);

        // Moves to the second column for the type-specific form, which fills only horizontally.
        gbc.gridx += gbc.gridwidth;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Picks a form by type code; any other code gets none and leaves the element, key and
        // delete widgets null.
        switch (_fmd.getTypeCode ()) {
            case 12: // collection
                form = new FormPanel (SLabel.get (_loc, "fmd-collection"));
                _panel.add (form, gbc);
                _elementType = new ClassTextField (_fmd.getDeclaredElementType (),
                    _loader);
                DisabledTextListener.install (_elementType);
                form.addComponent (SLabel.get (_loc, "fmd-elem-type"),
                    _elementType.getSelectPanel (), true, true, false);
                _dirty.manage (_elementType);
                // falls through to the element settings shared with arrays
            case 11: // array
                // Reached directly for arrays and by fall-through from collections; only arrays
                // need a new form, while collections add these widgets to the form created above.
                if (_fmd.getTypeCode () == 11) {
                    form = new FormPanel (SLabel.get (_loc, "fmd-array"));
                    _panel.add (form, gbc);
                }
                _elementEmbed = form.addCheckBox (
                    SLabel.get (_loc, "fmd-elem-embed"),
                    _fmd.isElementEmbedded ());
                _dirty.manage (_elementEmbed);
                // Preselects the delete action stored in the field's element extension.
                _refDelete = form.addComboBox (
                    SLabel.get (_loc, "fmd-elem-fk"), _fkActions,
                    _fmd.getStringExtension ("jdbc-element-delete-action"));
                _dirty.manage (_refDelete);
                break;
            // Maps reuse the element widgets and _refDelete for the value side and add separate
            // key widgets, so setValues writes the key and value delete actions under different
            // extension keys.
            case 13: // map
                form = new FormPanel (SLabel.get (_loc, "fmd-map"));
                _panel.add (form, gbc);
                _keyType = new ClassTextField (_fmd.getDeclaredKeyType (),
                    _loader);
                DisabledTextListener.install (_keyType);
                form.addComponent (SLabel.get (_loc, "fmd-key-type"),
                    _keyType.getSelectPanel (), true, true, false);
                _dirty.manage (_keyType);
                _keyEmbed = form.addCheckBox (
                    SLabel.get (_loc, "fmd-key-embed"),
                    _fmd.isKeyEmbedded ());
                _dirty.manage (_keyEmbed);
                _keyDelete = form.addComboBox (
                    SLabel.get (_loc, "fmd-key-fk"), _fkActions,
                    _fmd.getStringExtension ("jdbc-key-delete-action"));
                _dirty.manage (_keyDelete);
                _elementType = new ClassTextField (_fmd.getDeclaredElementType (),
                    _loader);
                DisabledTextListener.install (_elementType);
                form.addComponent (SLabel.get (_loc, "fmd-value-type"),
                    _elementType.getSelectPanel (), true, true, false);
                _dirty.manage (_elementType);
                _elementEmbed = form.addCheckBox (
                    SLabel.get (_loc, "fmd-value-embed"),
                    _fmd.isElementEmbedded ());
                _dirty.manage (_elementEmbed);
                _refDelete = form.addComboBox (
                    SLabel.get (_loc, "fmd-value-fk"), _fkActions,
                    _fmd.getStringExtension ("jdbc-value-delete-action"));
                _dirty.manage (_refDelete);
                break;
            // References get only a delete-action box.
            case 15: // first class object reference
                form = new FormPanel (SLabel.get (_loc, "fmd-fco"));
                _panel.add (form, gbc);
                _refDelete = form.addComboBox (SLabel.get (_loc, "fmd-fk"),
                    _fkActions,
                    _fmd.getStringExtension ("jdbc-ref-delete-action"));
                _dirty.manage (_refDelete);
                break;
        }

        // Places the extensions panel under the type-specific form in the second column.
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        _ext = new ExtensionsComponent (_fmd, "field-ext-");
        _dirty.manage (_ext);
        JPanel ePanel = new XPanel (new GridBagLayout ());
        _panel.add (ePanel, gbc);
        ePanel.setBorder (BorderFactory.createTitledBorder
            (_loc.get ("fmd-ext")));
        GridBagConstraints egbc = new GridBagConstraints ();
        egbc.gridx = 0;
        egbc.gridy = 0;
        egbc.gridwidth = 1;
        egbc.gridheight = 1;
        egbc.weightx = 1.0;
        egbc.weighty = 1.0;
        egbc.anchor = GridBagConstraints.NORTH;
        egbc.fill = GridBagConstraints.BOTH;
        // The table shows the extension component's model, so dialog edits appear once the table
        // is revalidated and repainted.
        final JTable ext = new XTable (_ext.getKodoModel ());
        IdeUtils.setTableScroll (ext, 3);
        JScrollPane extScroll = new XScrollPane (ext,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        extScroll.setPreferredSize (new Dimension (200, 100));
        ePanel.add (extScroll, egbc);
		ext.getTableHeader ().setFont (FontFactory.plain ());
		ext.setFont (FontFactory.plain ());
        egbc.gridx++;
        egbc.weightx = 0.0;
        egbc.weighty = 0.0;
        egbc.anchor = GridBagConstraints.NORTHWEST;
        egbc.fill = GridBagConstraints.NONE;
        JButton edit = new XButton (_loc.get ("fmd-ext-edit"));
        edit.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent ae) {
                // Opens the extension dialog titled with the field name and parented on this
                // panel, then refreshes the table because its model changed underneath it.
                _ext.setFromDialog (_loc.get ("fmd-ext-dialog",
                    _fmd.getName ()), _panel);
                ext.revalidate ();
                ext.repaint ();
            }
        });
        ePanel.add (edit, egbc);

        // Added last because doChecks touches widgets created throughout init; it then runs once
        // to set the starting enabled states.
        _dfg.addItemListener (this);
        _lock.addItemListener (this);
        doChecks ();
    }

    private ClassLoader getClassLoader ()
    {
        return _loader;
    }
    
    /**
     * Copies every widget back into the metadata, extensions first, and marks the field explicit;
     * widgets init did not create are skipped, and the dirty flag is cleared at the end.
     */
    public void setValues ()
    {
        _ext.setValues ();
        _fmd.setManagement (_persistent.getIntValue ());
        _fmd.setExplicit (true);
        _fmd.setPrimaryKey (_pk.isSelected ());
        _fmd.setNullValue (_null.getIntValue ());
        _fmd.setEmbedded (_embed.isSelected ());
        // An empty inverse owner is stored as null rather than as an empty string.
        if (_inverse != null && !IdeUtils.isEmpty (_inverse.getText ()))
            _fmd.setInverseOwner (_inverse.getText ());
        else
            _fmd.setInverseOwner (null);
        // Always and never set the default-fetch-group flag and custom stores the typed group
        // name, while default changes nothing, so a field switched back to default keeps what the
        // metadata already held.
        if (ALWAYS_FETCH.equals (_dfg.getSelectedItem ()))
			_fmd.setInDefaultFetchGroup (true);
		else if (NEVER_FETCH.equals(_dfg.getSelectedItem()))
			_fmd.setInDefaultFetchGroup (false);
		else if (CUSTOM.equals (_dfg.getSelectedItem ()))
			_fmd.setFetchGroup (_fetch.getText ());
		else if (DEFAULT.equals (_dfg.getSelectedItem ()));
			// nothing to do
        if (_lock.isSelected ())
            _fmd.setLockGroup ("default");
        else
            _fmd.setLockGroup (_lockGroup.getText ());
        // Picks the extension key from the type code, matching the key init read for that code;
        // removing before adding means "none" leaves no extension behind.
        if (_refDelete != null) {
            String key = null;
            switch (_fmd.getTypeCode ()) {
                case 11:
                case 12:
                    key = "jdbc-element-delete-action";
                    break;
                case 13:
                    key = "jdbc-value-delete-action";
                    break;
                case 15:
                    key = "jdbc-ref-delete-action";
                    break;
            }
            _fmd.removeExtension (key);
            if (!"none".equals (_refDelete.getSelectedItem()))
                _fmd.addExtension (key, _refDelete.getSelectedItem ());
        }
        // Each type-specific value is written only if init built its widget for this type code.
        if (_elementType != null)
            _fmd.setDeclaredElementType (_elementType.getClassValue ());
        if (_elementEmbed != null)
            _fmd.setElementEmbedded (_elementEmbed.isSelected ());
        if (_keyType != null)
            _fmd.setDeclaredKeyType (_keyType.getClassValue ());
        if (_keyEmbed != null)
            _fmd.setKeyEmbedded (_keyEmbed.isSelected ());
        // Same remove-then-add rule as the element delete action, under the key extension.
        if (_keyDelete != null) {
            _fmd.removeExtension ("jdbc-key-delete-action");
            if (!"none".equals (_keyDelete.getSelectedItem()))
                _fmd.addExtension ("jdbc-key-delete-action",
                    _keyDelete.getSelectedItem ());
        }
        // Clears the flag so the form reads as saved until the next edit.
        _dirty.setDirty (false);
    }

    /**
     * Dirty state and its listeners are all held by the DirtyAdapter.
     */
    public void setDirty (boolean dirty)
    {
        _dirty.setDirty (dirty);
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

    /**
     * Validates extensions first, then throws a ValidationException naming the offending widget
     * when custom fetch has no group name, or when an enabled lock group field is empty while the
     * default box is clear.
     */
    public void doValidation ()
    {
        _ext.doValidation ();
        if (CUSTOM.equals(_dfg.getSelectedItem ()) && IdeUtils.isEmpty (_fetch.getText ()))
            throw new ValidationException (_loc.get ("fmd-validation-fetch"),
                _dfg);
        // The isEnabled check skips this rule for non-persistent fields, where doChecks disables
        // the lock group field.
        if (_lockGroup.isEnabled () && !_lock.isSelected ()
            && IdeUtils.isEmpty (_lockGroup.getText ()))
            throw new ValidationException (_loc.get ("fmd-validation-lock"),
                _lock);
    }

    /**
     * Returns the root panel built once in init.
     */
    public JComponent getComponent ()
    {
        return _panel;
    }

    /**
     * Sets enabled states from the management box: most widgets need a persistent field, while the
     * element type also accepts transactional ones.
     */
    private void doChecks ()
    {
        // 3 = persistent, 1 = transactional
        boolean isPersistent = (_persistent.getIntValue () == 3);
        // Managed means persistent (3) or transactional (1); "not persistent" (0) is neither.
        boolean isManaged = isPersistent ||
            (_persistent.getIntValue () == 1);
        // identity type 2 = application identity
        boolean isAppId = _fmd.getOwner () == null || (_fmd.getOwner ().
            getIdentityType () == ClassMetaData.ID_APPLICATION);
        // checks for primary key eligibility
        Class type = _fmd.getType ();
        // A primary key needs a persistent field in an application-identity class, or one with no
        // owner, whose type is a primitive, String, Date, BigInteger, BigDecimal or a boxed
        // primitive; a persistent Integer field in such a class enables the box, while a List
        // field disables it.
        _pk.setEnabled (isPersistent && isAppId && ((type != null
            && type.isPrimitive ())
            || type == String.class || type == java.util.Date.class
            || type == java.math.BigInteger.class
            || type == java.math.BigDecimal.class || type == Boolean.class
            || type == Byte.class || type == Character.class
            || type == Short.class || type == Integer.class
            || type == Long.class || type == Double.class
            || type == Float.class));
        // A selection the rules no longer allow is cleared, so setValues writes false for it.
        if (_pk.isSelected () && !_pk.isEnabled ())
            _pk.setSelected (false);
        _null.setEnabled (isPersistent);

        // embed only enabled for persistent fields
        _embed.setEnabled (isPersistent);

        _dfg.setEnabled (isPersistent);
        _lock.setEnabled (isPersistent);

        int typeCode = _fmd.getTypeCode ();
        // Inverse owners are offered only for references, arrays and collections, not maps.
        boolean canHaveInverses = typeCode == 15 ||
            typeCode == 11 ||
            typeCode == 12;
        _inverse.setEnabled (isPersistent && canHaveInverses);
        // The fetch field follows the custom choice and the lock group field is enabled only while
        // the default box is clear, both only for persistent fields.
        _fetch.setEnabled (isPersistent && CUSTOM.equals (_dfg.getSelectedItem()));
        _lockGroup.setEnabled (isPersistent && !_lock.isSelected ());

        // Null checks cover the widgets that only some type codes create.
        if (_elementType != null)
            _elementType.setEnabled (isManaged);
        if (_embed != null)
            _embed.setEnabled (isPersistent);
        if (_refDelete != null)
            _refDelete.setEnabled (isPersistent);
        if (_elementEmbed != null)
            _elementEmbed.setEnabled (isPersistent);
        if (_keyEmbed != null)
            _keyEmbed.setEnabled (isPersistent);
        if (_keyType != null)
            _keyType.setEnabled (isPersistent);
        if (_keyDelete != null)
            _keyDelete.setEnabled (isPersistent);
    }

    /**
     * Reruns the enabling rules when the management box, fetch picker or lock box changes.
     */
    public void itemStateChanged (ItemEvent ie)
    {
        doChecks ();
    }

    /**
     * Reruns doChecks only for a "selectedItem" change whose new value is Boolean.TRUE; other
     * panel property changes are ignored.
     */
    public void propertyChange(PropertyChangeEvent event) 
	{
		if ("selectedItem".equals(event.getPropertyName()) && Boolean.TRUE.equals(event.getNewValue())) 
			doChecks ();
	}
}
