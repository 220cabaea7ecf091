/*
 * Combines the class editor and one editor for each declared field behind a combo that switches
 * between them. init builds the class component under a sentinel entry, then a component for each
 * managed and unmanaged declared field in sorted order, and registers every component with one
 * dirty tracker. handleSelection turns the chosen combo item back into its editor, through a map
 * keyed by field name. setValues and doValidation pass the call to the class editor first and then
 * to each field editor in order.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Wraps all components for editing class and field metadata.
 */
public class ClassMetaDataPanel implements Dirty, Validator, 
    ComboPanel.SelectionHandler {
    
    private static final Localizer _loc = Localizer.forPackage
        (ClassMetaDataPanel.class);

    /**
     * Combo entry for the class editor; handleSelection and selectClass look for this exact
     * string.
     */
    private static final String CLASS = "-Class-";

    /**
     * Created at declaration so that init can register the class and field editors with it.
     */
    private DirtyAdapter _dirty = new DirtyAdapter(this);

    private ClassMetaData _meta;
    private ComboPanel _panel;
    /**
     * Maps field names to their editors, filled by init and read by getFieldComponent.
     */
    private Map _editors;

    private ClassMetaDataComponent _class;
    private FieldMetaDataComponent[] _fields;

    /**
     * A null loader falls back to the thread's context loader before init, which passes it on to
     * every editor.
     */
    public ClassMetaDataPanel(ClassMetaData meta, ClassLoader loader) {
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();

        _meta = meta;
        init(loader);
    }

    public void setValues() {
        _class.setValues();
        for (int i = 0; i < _fields.length; i++)
            _fields[i].setValues();
    }

    /**
     * Stops at the first editor that throws, so later field editors are not checked.
     */
    public void doValidation() {
        _class.doValidation();
        for (int i = 0; i < _fields.length; i++)
            _fields[i].doValidation();
    }

    public JComponent getComponent() {
        return _panel;
    }
    
    public ClassMetaData getClassMetaData() {
        return _meta;
    }

    private void init(ClassLoader loader) {
        _editors = new HashMap();
        _panel = new ComboPanel(new SLabel(_loc.get("cmdpanel-select", 
            Strings.getClassName(_meta.getDescribedType())),
            _loc.get("cmdpanel-select-desc")),
            BorderFactory.createLoweredBevelBorder());
        _panel.setSelectionHandler(this);

        _class = new ClassMetaDataComponent(_meta, loader);
        _dirty.manage(_class);
        _panel.addItem(CLASS);

        // manage all fields, in sorted order
        SortedSet fields = new TreeSet();
        // A TreeSet orders the fields by their natural ordering and drops any that compare as
        // equal, so the combo lists them in that order.
        fields.addAll(Arrays.asList(_meta.getDeclaredFields()));
        fields.addAll(Arrays.asList(_meta.getDeclaredUnmanagedFields()));

        // Sized from the set, so each distinct field gets one slot, filled in iteration order.
        _fields = new FieldMetaDataComponent[fields.size()];
        int index = 0;
        FieldMetaData field;
        for (Iterator i = fields.iterator(); i.hasNext();) {
            field = (FieldMetaData) i.next();
            _fields[index] = new FieldMetaDataComponent(field, loader);
            _dirty.manage(_fields[index]);
            // Fields with the same name would share one map entry, and the later editor would win.
            _editors.put(field.getName(), _fields[index]);
            _panel.addItem(field.getName());
            index++;
        }
    }

    /**
     * Return the component for the given field.
     */
    public FieldMetaDataComponent getFieldComponent(FieldMetaData fmd) {
        return getFieldComponent(fmd.getName());
    }

    /**
     * Return the component for the given named field.
     */
    public FieldMetaDataComponent getFieldComponent(String name) {
        return (FieldMetaDataComponent) _editors.get(name);
    }

    /**
     * Select the given extensible element.
     */
    public void select(Extensions ext) {
        if (ext instanceof FieldMetaData)
            selectField((FieldMetaData) ext);
        else if (ext instanceof ClassMetaData)
            selectClass();
    }

    /**
     * Select the given field.
     */
    public void selectField(FieldMetaData fmd) {
        _panel.setSelectedItem(fmd.getName());
    }

    /**
     * Select the class component.
     */
    public void selectClass() {
        _panel.setSelectedItem(CLASS);
    }

    /**
     * Any item other than the class sentinel is treated as a field name and looked up in _editors.
     */
    public JComponent handleSelection(ComboPanel panel, Object comboItem) {
        if (CLASS.equals(comboItem))
            return _class.getComponent();
        else
            return getFieldComponent(comboItem.toString()).getComponent();
    }

    /**
     * The described class's fully qualified name is used as this panel's text.
     */
    public String toString() {
        return _meta.getDescribedType().getName();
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
