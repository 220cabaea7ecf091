/*
 * Chooses a Swing editing component for one configuration Value and its bean PropertyDescriptor.
 * findEditorComponent first dispatches on the Value's own type (aliased ints, plugins, plugin
 * lists, string lists and files) to the static factory methods below. Any other value goes to the
 * descriptor's property editor class or a PropertyEditorManager lookup, and falls back to a check
 * box, text field or combo box built by getBoolean or getString. The returned component is only
 * seeded with the value's current content; copying edits back into the Value is left to the
 * caller.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.FileValue;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.Value;
import com.belridex.ide.ui.AddRemoveTable;
import com.belridex.ide.ui.AddRemoveTablePanel;
import com.belridex.ide.ui.ChooserTextField;
import com.belridex.ide.ui.ClassPathEditor;
import com.belridex.ide.ui.FileTextField;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.PluginComponent;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import serp.util.Localizer;

/**
 * Creates the editing components for a Configuration's automatically-generated
 * interface. Calling {@link #findEditorComponent} is the main entry point into
 * this class. 
 */
class BeanHelper {
    
    /**
     * The Localizer is keyed on this class, which is resolved once through classForName and cached
     * in beanHelperClass.
     */
    private static final Localizer _loc = Localizer.forPackage(BeanHelper.beanHelperClass
        == null ? (BeanHelper.beanHelperClass = classForName(
        		"kodo.jdbc.ide.configuration.BeanHelper")) : BeanHelper.beanHelperClass);

    static Class beanHelperClass;
    /**
     * Cache for String's Class, filled the first time findEditorComponent needs it.
     */
    static Class stringClass;

	/**
	 * Returns a component that is suitable to edit the specified Value. It first attempts to
	 * use a PropertyEditor. If the PropertyEditor does not return a component, or if <code>useDefault</code>
	 * is false, then a type-specific editor is used (e.g. JCheckBox for booleans).
	 */
	public static Component findEditorComponent(Value v, PropertyDescriptor pd, ClassLoader loader, boolean useDefault) {
        // An IntValue gets a number box only when it has aliases; with none it falls through to
        // the property-editor path like any other value.
        if (v instanceof IntValue) {
            if (v.getAliases().length > 0)
                return getIntValue((IntValue) v);
        }
        if (v instanceof PluginValue)
            return getPluginValue((PluginValue)v, loader);
        if (v instanceof PluginListValue)
            return getPluginListValue((PluginListValue)v, loader);
        if (v instanceof StringListValue)
            return getStringListValue((StringListValue)v);
        if (v instanceof FileValue)
            return getFileValue((FileValue)v);
        
        // use a third party property editor
		Component editorComponent;
        Class type = pd.getPropertyType();
        PropertyEditor ed = null;
		editorComponent = null;
        boolean useProp = ed != null;
        // A descriptor with no editor class returns null here, so the call throws; the exception
        // is swallowed and the manager lookup below takes over.
        try {
			ed = (PropertyEditor) pd.getPropertyEditorClass().newInstance();
		} catch (Exception e) {}
        if (ed == null) {
            ed = PropertyEditorManager.findEditor(pd.getPropertyType());
        }
		if (ed != null) {
			// An editor that offers no custom component returns null, which sends control to the
			// type-specific branch even when useDefault is true.
			editorComponent = ed.getCustomEditor();
		}
        // With useDefault false, any property editor's component is discarded and the built-in
        // editors below always win.
        if (!useDefault || editorComponent == null) {        
            // do our own editing
            if (boolean.class.getName().equals(type.getName())) {
                // Type names are compared, so only the primitive boolean matches; a
                // java.lang.Boolean property ends up in the plain text field.
                editorComponent = getBoolean(pd, v, loader);
            } else if (
                (stringClass == null ? (stringClass = classForName(
                    "java.lang.String")) : stringClass).getName().equals(
                        type.getName()))
            {
                editorComponent = getString(pd, v, loader);
            } else {
                // give up
                editorComponent = new XTextField( v.getString() );
            }
        }
		return editorComponent;
	}

    /**
    * Return an {@link IntValue IntValue's} number entry component.
    */
    static JComponent getIntValue(IntValue value) {
        NumberValueBox nvb = new NumberValueBox(value, value.get());
        nvb.setBorder(BorderFactory.createLoweredBevelBorder());
        return nvb;
    }
    
    /**
     * Return a {@link StringListValue StringListValue's} entry component.
     */
    static JComponent getStringListValue(StringListValue value) {
        AddRemoveTable t;
        // The class path property gets the ClassPathEditor table; every other string list uses a
        // plain add/remove table.
        if ("kodo.ide.ClassPath".equals(value.getProperty()))
            t = new ClassPathEditor(value.get());
        else
            t = new AddRemoveTable(value.get());
        AddRemoveTablePanel panel = new AddRemoveTablePanel(t);
        panel.setPreferredSize(new Dimension(400, 200));
        return panel;
    }
    
    /**
    * Return a {@link FileValue FileValue's} entry component.
    */
    static ChooserTextField.SelectPanel getFileValue(FileValue value) {
        FileTextField comp = new FileTextField(value.get());
        // The text field itself is not returned; the panel from getSelectPanel is what goes into
        // the layout.
        return comp.getSelectPanel();
    }
    
    /**
    * Return a {@link PluginValue PluginValue's} component.
    */
    static JComponent getPluginValue(PluginValue value, ClassLoader loader) {
        return new PluginComponent(value, loader);
    }
	
	static JComponent getPluginListValue(PluginListValue value, ClassLoader loader) {
		return new PluginComponent(value, loader);
	}
       
    static JComponent getBoolean(PropertyDescriptor pd, Value value, ClassLoader loader) {
        JCheckBox editorComponent = new XCheckBox("");
        editorComponent.setSelected(false);
		try {
			// Boolean.valueOf gives false for null or any text other than "true" (ignoring case),
			// so an unset value leaves the box unchecked.
			editorComponent.setSelected(Boolean.valueOf(value.getString()).booleanValue());
		} catch (Exception e) {
		}
        return editorComponent;
    }
        
    static JComponent getString(PropertyDescriptor pd, Value value, ClassLoader loader) {
        JComponent editorComponent;
        // A String[] stored under "allowedValues" turns the editor into an editable combo box,
        // offering the listed choices while still accepting free text; any other value under that
        // key is ignored.
        Object vals = pd.getValue("allowedValues");
        if (vals instanceof String[]) {
            editorComponent = new XComboBox((String[])vals);
            ((JComboBox)editorComponent).setEditable(true);
            ((JComboBox)editorComponent).setSelectedItem(value.getString());
        } else {
            editorComponent = new XTextField(value.getString());
        }
        return editorComponent;
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
     * inside static field initializers.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
