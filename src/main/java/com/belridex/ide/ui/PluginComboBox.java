/*
 * Editable combo box for a plugin class name. Its choices come from the plugin Value's
 * alias/class-name pairs. The editor's text document is watched, so every edit re-checks the text
 * and colours it by whether the given loader can find that class. Selection reads return a string,
 * the alias of a chosen Item or the typed text, rather than the Item itself. The loader and plugin
 * are stored before addDefaults and the first selection, because both read them.
 */
package com.belridex.ide.ui;

import com.belridex.conf.PluginValue;
import com.belridex.conf.Value;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import serp.util.Localizer;

/**
 * A ComboBox for editing a configurable plugin class name.
 */
public class PluginComboBox
    extends XComboBox
    implements Validator, DocumentListener
{
    private static Localizer _loc = Localizer.forPackage
        (PluginComboBox.class);

    private ClassLoader _loader;
    private Value _plugin;
    private JTextComponent _text;
    private static Color VALID   = IdeConstants.VALID_COLOR;
    private static Color INVALID = IdeConstants.INVALID_COLOR;

    public PluginComboBox (String val, Value plugin,
        ClassLoader loader)
    {
        setEditable(true);

        _loader = loader;
        _plugin = plugin;
        // Only a text-component editor is listened to; with any other editor _text stays null and
        // checkText does nothing.
        Component c = getEditor().getEditorComponent();
        if (c instanceof JTextComponent)
        {
            _text = (JTextComponent)c;
            _text.getDocument().addDocumentListener(this);
        }

        addDefaults();
        // Runs once the listener and items are in place, so the text set here is checked like any
        // edit.
        setSelectedItem(val);
    }

    ////////////////////////////////////////////////
    // BEGIN - JComboBox implementation
    ////////////////////////////////////////////////

    public String getValue()
    {
        Object o = super.getSelectedItem();
        if (o instanceof Item)
            return ((Item)o).alias;
        return o == null ? null : o.toString();
    }

    public Object getSelectedItem()
    {
        // Overridden so callers get the alias string rather than the Item wrapper.
        return getValue();
    }

    public void configureEditor(ComboBoxEditor editor, Object o)
    {
        // Puts the bare alias in the editor, not the "alias (class)" form of Item.toString.
        if (o instanceof Item)
            editor.setItem(((Item)o).alias);
        else
            editor.setItem(o);
    }

    ///////////////////////////////////////////////////////
    // BEGIN - Validator implementation
    ///////////////////////////////////////////////////////

    public void doValidation()
    {
    }

    /**
     * Colour the editor text by whether it names a loadable class.
     */
    private boolean checkText()
    {
        boolean valid;
        // With no text component or plugin there is nothing to check, so the text counts as valid
        // and keeps its colour.
        if (_text == null || _plugin == null)
            return true;

        valid = false;
        if (_text.getText() == null || "".equals(_text.getText().trim()))
            valid = true;
        else
        {
            // unalias maps an alias such as "double" to its class name; that class is looked up
            // without being initialised, and an empty name counts as valid.
            String clsName = _plugin.unalias(_text.getText());
            // A ClassNotFoundException skips the assignment below, leaving valid false and the
            // text in the invalid colour.
            try
            {
                if (!IdeUtils.isEmpty(clsName))
                    Class.forName(clsName, false, _loader);
                valid = true;
            }
            catch (ClassNotFoundException cnfe)
            {
            }
        }

        if (valid)
            _text.setForeground(VALID);
        else
            _text.setForeground(INVALID);
        return valid;
    }

    ///////////////////////////////////////////////////////
    // END - Validator implementation
    ///////////////////////////////////////////////////////

    /**
     * Add the default values from the plugin definition.
     */
    private void addDefaults()
    {
        if (_plugin == null)
            return;

        String[] aliases = _plugin.getAliases();
        // Aliases are read as pairs, with the alias at an even index and its class name after it;
        // each pair becomes one Item.
        for (int i = 0; i < aliases.length; i += 2)
            addItem(new Item(aliases[i], aliases[i + 1]));
    }

    ///////////////////////////////////////////////////////
    // BEGIN - DocumentListener implementation
    ///////////////////////////////////////////////////////

    public void insertUpdate(DocumentEvent de)
    {
        checkText();
    }

    public void changedUpdate(DocumentEvent de)
    {
        checkText();
    }

    public void removeUpdate(DocumentEvent de)
    {
        checkText();
    }

    //////////////////////////////////////////////////////////
    // END - DocumentListener implementation
    //////////////////////////////////////////////////////////

    public static void main (String[] args)
    {
        Value val = new PluginValue ("foo");
        val.setDefault ("goo");
        // Three alias/class-name pairs, so the list offers integer, double and number.
        val.setAliases (new String[] { "integer",
            Integer.class.getName (), "double",
            Double.class.getName (), "number",
            Number.class.getName () });

        PluginComboBox box = new PluginComboBox ("double", val,
            PluginComboBox.class.getClassLoader ());

        Dialogs.showConfirmDialog(null, box);
        System.out.println ("Value:" + box.getValue ());
        System.exit(0);
    }

    private static class Foo
    {
        public void setFoo (String foo)
        {
        }

        public String getFoo ()
        {
            return "Foo";
        }
    }

    private static class Item
    {
        String alias;
        String value;

        Item(String alias, String value)
        {
            this.alias = alias;
            this.value = value;
        }

        public String toString()
        {
            // For example "integer (java.lang.Integer)" in the drop-down list.
            return alias + " (" + value + ")";
        }

        public boolean equals(Object o)
        {
            // Two Items are equal by alias; a String matches the display form, the alias or the
            // class name.
            if (o == null)
                return false;
            if (o instanceof Item)
                return alias.equals(((Item)o).alias);
            if (toString().equals(o))
                return true;
            else if (alias != null && value != null)
                return alias.equals(o) || value.equals(o);
            return o == null;
        }
    }
}
