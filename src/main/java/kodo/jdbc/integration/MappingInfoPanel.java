/*
 * Builds a Swing combo panel for editing one class's mapping information. It holds a class-mapping
 * editor, a version-indicator editor, a class-indicator editor and one editor per field, and
 * stores each in a map keyed by its combo item so that choosing an item shows that editor's
 * component. One DirtyAdapter watches every editor. setValues writes all edits back into the
 * ClassMappingInfo and clears the dirty flag, while doValidation asks each editor to validate. The
 * constructor runs init, so every editor exists before any public method is called.
 */
package kodo.jdbc.integration;

import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

public class MappingInfoPanel
    implements Dirty, Validator {

    private static Localizer _loc = Localizer.forPackage
        (MappingInfoPanel.class);

    /**
     * The localized labels serve both as combo items and as keys into _editorMap, so the text
     * shown is also the lookup key.
     */
    private static final String CLASS = _loc.get("mappinginfo-class-label");
    private static final String VERSION = _loc.get("mappinginfo-version-label");
    private static final String CLASSIND = _loc.get
        ("mappinginfo-classind-label");

    private DirtyAdapter _dirty = new DirtyAdapter(this);

    private ClassMappingInfo _info;
    private Class _class;
    private ClassLoader _loader;
    private Map _editorMap = new HashMap();
    private ComboPanel _panel;
    private MappingInfoEditor _mapping;
    private MappingInfoEditor _version;
    private MappingInfoEditor _ind;
    private MappingInfoEditor[] _fields;

    public MappingInfoPanel(ClassMappingInfo info, ClassLoader loader) {
	_info = info;
	_loader = loader;
	try {
	    // The class is loaded without running its static initializers. If loading fails, _class
	    // stays null, field editors get no user object, and SimpleFieldFactory then offers its
	    // full editor list.
	    _class = Class.forName(info.getClassName(), false, loader);
	} catch (ClassNotFoundException cnfe) {
	}
	init();
    }

    public void doValidation() {
	_mapping.doValidation();
	_ind.doValidation();
	_version.doValidation();
	for (int i = 0; i < _fields.length; i++)
	    _fields[i].doValidation();
    }

    public void setValues() {
	// The indicator editors return a MappingInfo from setValues, which is stored back on the class
	// info; the class and field editors are only told to commit.
	_info.setClassIndicator(_ind.setValues());
	_info.setVersionIndicator(_version.setValues());
	_mapping.setValues();
	for (int i = 0; i < _fields.length; i++)
	    _fields[i].setValues();
	// The dirty flag is cleared only after every editor has committed, so listeners see a clean
	// state only once the info matches the editors.
	_dirty.setDirty(false);
    }

    public JComponent getComponent() {
	return _panel;
    }

    public MappingInfo getMappingInfo() {
	return _info;
    }

    private void init() {
	_panel = new ComboPanel(new SLabel(_loc.get
	    ("mappinginfo-select", _info.getClassName()), _loc.get
	    ("mappinginfo-select-desc")), BorderFactory.createLoweredBevelBorder
	    ());
	_panel.setSelectionHandler(new ComboPanel.SelectionHandler() {
	    public JComponent handleSelection(ComboPanel pan, Object sel) {
		// The selected object is the string that was passed to addItem, so the map lookup returns
		// the editor registered under that same string.
		return ((MappingInfoEditor) _editorMap.get(sel)).getComponent();
	    }
	});

	_mapping = new MappingInfoEditor(_info, SimpleClassTEFactories.CLASS,
	    SLabel.get(_loc, "mappinginfo-class"));
	// The returned component is discarded; the call only makes the editor build its UI before it
	// is managed for dirtiness and added.
	_mapping.getComponent();
	_dirty.manage(_mapping);
	_editorMap.put(CLASS, _mapping);
	_panel.addItem(CLASS);

	MappingInfo info = _info.getVersionIndicator();
	// A missing version indicator is replaced by a "none" mapping and stored on the class info, so
	// the editor never edits null and later commits reach the class info.
	if (info == null) {
	    info = new MappingInfo();
	    info.setMappingType("none");
	    _info.setVersionIndicator(info);
	}
	_version = new MappingInfoEditor(info, SimpleClassTEFactories.VERSION,
	    SLabel.get(_loc, "mappinginfo-version"));
	_version.getComponent();
	_dirty.manage(_version);
	_editorMap.put(VERSION, _version);
	_panel.addItem(VERSION);

	info = _info.getClassIndicator();
	if (info == null) {
	    info = new MappingInfo();
	    info.setMappingType("none");
	    _info.setClassIndicator(info);
	}
	_ind = new MappingInfoEditor(info, SimpleClassTEFactories.INDICATOR,
	    SLabel.get(_loc, "mappinginfo-classind"));
	_ind.getComponent();
	_dirty.manage(_ind);
	_editorMap.put(CLASSIND, _ind);
	_panel.addItem(CLASSIND);

	FieldMappingInfo[] fields = _info.getFields();
	_fields = new MappingInfoEditor[fields.length];
	for (int i = 0; i < fields.length; i++) {
	    // The field name is used for both the label text and its description, through the same
	    // message key.
	    _fields[i] = new MappingInfoEditor(fields[i],
		SimpleFieldFactory.getInstance(), new SLabel(_loc.get
		("mappinginfo-field", fields[i].getName()), _loc.get
		("mappinginfo-field", fields[i].getName())));
	    // The declared field's type becomes the editor's user object, and SimpleFieldFactory uses
	    // it to narrow the editor choices. A missing field or any other exception leaves the user
	    // object unset.
	    if (_class != null) {
		try {
		    _fields[i].setUserObject(_class.getDeclaredField
			(fields[i].getName()).getType());
		} catch(Exception e) {
		}
	    }
	    _fields[i].getComponent();
	    _dirty.manage(_fields[i]);
	    _editorMap.put(fields[i].getName(), _fields[i]);
	    _panel.addItem(fields[i].getName());
	}
    }

    public String toString() {
	return _info.getClassName();
    }

    public boolean isDirty() {
	return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener l) {
	_dirty.addDirtyListener(l);
    }

    public void removeDirtyListener(DirtyListener l) {
	_dirty.removeDirtyListener(l);
    }
}
