/*
 * Offers a preference page with editors for just the configuration properties named in the
 * localized "preferences.configurables" list, plus a chooser for a properties file.
 * getConfiguration turns the stored preferences into a JDBCConfiguration: it loads the chosen
 * properties file first and then overlays each property the store contains, so a preference wins
 * over the same key in the file. Defaults are taken from a fresh JDBCConfigurationImpl and
 * registered when the page is constructed. getValueType picks string, int or boolean handling for
 * each value, and all three loops share it.
 */
package kodo.jdbc.integration.eclipse;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringValue;
import com.belridex.conf.Value;
import com.belridex.ide.IdeException;
import com.belridex.ide.util.IdeUtils;
import com.belridex.util.FormatPreservingProperties;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import serp.util.Localizer;
import serp.util.Strings;

/**
 *  Preference page for the configurable String, Int and Boolean
 *  configuration values.
 */
public class KodoPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {
    static Class classKodoPreferencePage;
    private static Localizer _loc = Localizer.forPackage((classKodoPreferencePage == null ? (classKodoPreferencePage =
                                                                                                 loadClass
                                                                                                     ("kodo.jdbc.integration.eclipse.KodoPreferencePage")) :
                                                         classKodoPreferencePage));
    /**
     * The package name with "File" appended; used both as the store key for the properties file
     * path and as the file editor's preference name.
     */
    private static final String FILE = Strings.getPackageName(classKodoPreferencePage == null ? (classKodoPreferencePage =
                                                                               loadClass
                                                                                   ("kodo.jdbc.integration.eclipse.KodoPreferencePage")) :
                                        classKodoPreferencePage) + "File";
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INT = 1;
    private static final int TYPE_BOOLEAN = 2;
    /**
     * Built lazily from configurables and used only for membership tests.
     */
    private static Set fields;
    /**
     * Parsed without a count check, so the list may hold any number of names.
     */
    private static final String[] configurables = KodoPlugin.parse(_loc,
                                                                   "preferences.configurables");

    public KodoPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(getStore());
        setDescription(_loc.get("preferences.description"));
        // Defaults must be in the store before the field editors load, so they are registered here
        // in the constructor.
        initializeDefaults();
    }

    private static IPreferenceStore getStore() {
        return KodoPlugin.getDefault().getPreferenceStore();
    }

    private static Set getFields() {
        if (fields == null) {
            Set fs = new HashSet();

            for (int i = 0; i < configurables.length; i++)
                fs.add(configurables[i]);

            fields = fs;
        }

        return fields;
    }

    /**
     *  Returns the configuration built from the preferences.
     */
    public static JDBCConfiguration getConfiguration() {
        IPreferenceStore store = getStore();

        // get configuration
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        Value[] values = conf.getValues();

        Properties props = new FormatPreservingProperties();

        // An unset string preference comes back empty, which isEmpty treats as no file chosen.
        String file = store.getString(FILE);

        if (!IdeUtils.isEmpty(file)) {
            File f = new File(file);

            // A chosen file that does not exist is an error, not silently ignored.
            if (!f.exists()) {
                throw new IdeException(new IOException(_loc.get("preferences-nofile", f)));
            }

            try {
                InputStream is = new FileInputStream(f);
                props.load(is);
                is.close();
            } catch (IOException ioe) {
                throw new IdeException(_loc.get("preferences-ioe", f), ioe);
            }
        }

        for (int i = 0; i < values.length; i++) {
            // contains is true for a key with either a stored value or a default, so once the page
            // has registered its defaults, each configurable overrides what the file says.
            if (store.contains(values[i].getProperty())) {
                String value = null;

                // Properties hold only strings, so int and boolean preferences are turned into
                // text; an int preference of 5 becomes "5".
                switch (getValueType(values[i])) {
                case TYPE_STRING:
                default:
                    value = store.getString(values[i].getProperty());

                    break;

                case TYPE_INT:
                    value = "" + store.getInt(values[i].getProperty());

                    break;

                case TYPE_BOOLEAN:
                    value = "" + store.getBoolean(values[i].getProperty());

                    break;
                }

                props.setProperty(values[i].getProperty(), value);
            }
        }

        // Applied only after the file and the preferences have been merged, so each property is
        // set once.
        conf.fromProperties(props);

        KodoView view = KodoView.getView();

        // The log factory is replaced only while a view is open; otherwise the configuration keeps
        // its own.
        if (view != null) {
            conf.setLogFactory(KodoView.getView().getLogFactory());
        }

        return conf;
    }

    private void initializeDefaults() {
        IPreferenceStore store = getPreferenceStore();

        JDBCConfiguration conf = new JDBCConfigurationImpl();
        Value[] values = conf.getValues();

        for (int i = 0; i < values.length; i++) {
            // Properties outside the configurables list get no default and no editor.
            if (!getFields().contains(values[i].getProperty())) {
                continue;
            }

            switch (getValueType(values[i])) {
            case TYPE_STRING:
            default: {
                String strValue = values[i].getString();

                // A value with no string default is left without a store default.
                if (strValue != null) {
                    store.setDefault(values[i].getProperty(), strValue);
                }

                break;
            }

            case TYPE_BOOLEAN:
                store.setDefault(values[i].getProperty(), ((BooleanValue) values[i]).get());

                break;

            case TYPE_INT:
                store.setDefault(values[i].getProperty(), ((IntValue) values[i]).get());

                break;
            }
        }
    }

    public void createFieldEditors() {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        Value[] values = conf.getValues();
        // Relies on the descriptor array lining up with the value array, so that pds[i] describes
        // values[i].
        PropertyDescriptor[] pds = conf.getPropertyDescriptors();

        for (int i = 0; i < values.length; i++) {
            if (!getFields().contains(values[i].getProperty())) {
                continue;
            }

            switch (getValueType(values[i])) {
            case TYPE_STRING:
            default:
                addField(new StringFieldEditor(values[i].getProperty(), pds[i].getDisplayName(),
                                               getFieldEditorParent()));

                break;

            case TYPE_BOOLEAN:
                addField(new BooleanFieldEditor(values[i].getProperty(), pds[i].getDisplayName(),
                                                getFieldEditorParent()));

                break;

            case TYPE_INT:
                IntegerFieldEditor editor = new IntegerFieldEditor(values[i].getProperty(),
                                                pds[i].getDisplayName(), getFieldEditorParent());
                // The configuration's own values include negatives (FetchBatchSize -1).
                editor.setValidRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
                addField(editor);

                break;
            }
        }

        // Added after the configuration editors so the file chooser appears last on the page.
        addField(new FileFieldEditor(FILE, _loc.get("preferences-file"), getFieldEditorParent()));
    }

    public void init(IWorkbench workbench) {
    }

    private static int getValueType(Value v) {
        // PluginValue is edited as plain text; any other value type throws, which would stop
        // whichever of the three loops is running.
        if ((v instanceof StringValue) || (v instanceof PluginValue)) {
            return TYPE_STRING;
        } else if (v instanceof BooleanValue) {
            return TYPE_BOOLEAN;
        } else if (v instanceof IntValue) {
            return TYPE_INT;
        } else {
            throw new IllegalArgumentException(v + "");
        }
    }

    /**
     *  Load and return the given class.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
