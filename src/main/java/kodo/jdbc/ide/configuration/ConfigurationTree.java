/*
 * Builds a Swing editor that shows one tree node per property category for one or more
 * Configuration objects, and writes edits back only on Apply or OK. Each added configuration is
 * copied through its properties, and the editor widgets are bound to the copy, never to the
 * original. Edits on a copy fire property change events, which re-run checkChanged to compare all
 * current properties against the origProperties snapshot and enable Apply when they differ. Apply
 * and OK push each copy's properties into the original at the same list index and refresh the
 * snapshot; Cancel and closing the window call rollback, which leaves the originals untouched.
 * show wraps this in a modal dialog and returns whether OK was pressed, while showOption uses a
 * JOptionPane and merges only on OK.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.Configuration;
import com.belridex.conf.FileValue;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;
import com.belridex.conf.Value;
import com.belridex.ide.ui.AddRemoveTable;
import com.belridex.ide.ui.AddRemoveTablePanel;
import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.FilePicker;
import com.belridex.ide.ui.FileTextField;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.TreePanel;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XOptionPane;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.GenericListener;
import com.belridex.ide.util.IdeUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import serp.util.Localizer;

/**
 * Default configuration editor panel containing a tree with all property
 * categories in the {@link Configuration} instance.
 */
public class ConfigurationTree
    extends TreePanel
{
    /**
     * The Class object is cached in configurationTreeClass and loaded by name through classForName
     * on first use.
     */
    private static final Localizer _loc =
        Localizer.forPackage(ConfigurationTree.configurationTreeClass == null ? (ConfigurationTree.configurationTreeClass = classForName("kodo.jdbc.ide.configuration.ConfigurationTree")) : ConfigurationTree.configurationTreeClass);

    // The original configurations, in the same order as their editable
    // copies in editingConfigs.
    private final List origConfigs = new ArrayList();

    // The editable configurations. In all cases, a copy is made of the
    // original configuration, and the editable copy is changed.  The changes
    // are then committed to the original.
    private final List editingConfigs = new ArrayList();

    // A copy of the initial properties of the original configuration.  Used
    // to determine any changes that have been made to the entire set of
    // configurations.
    private final Properties origProperties = new Properties();

    /**
     * The action fields are built once in the constructor and shared by every button that show
     * creates.
     */
    private final Action applyAction;
    private final Action commitAction;
    private final Action rollbackAction;
    private final Action importAction;
    private final Action exportAction;
    /**
     * Set only by commit and never cleared, so it stays true for the life of the instance once OK
     * has been pressed.
     */
    private boolean committed = false;

    /**
     * Filled lazily by the _loc initializer.
     */
    static Class configurationTreeClass;

    public ConfigurationTree()
    {
        importAction = new AbstractAction(_loc.get("config-import").toString())
        {
            public void actionPerformed(ActionEvent evt)
            {
                performImport();
            }
        };

        exportAction = new AbstractAction(_loc.get("config-export").toString())
        {
            public void actionPerformed(ActionEvent evt)
            {
                performExport();
            }
        };

        rollbackAction = new AbstractAction(_loc.get("config-cancel")
            .toString())
        {
            public void actionPerformed(ActionEvent evt)
            {
                rollback();
            }
        };

        applyAction = new AbstractAction(_loc.get("config-apply").toString())
        {
            public void actionPerformed(ActionEvent evt)
            {
                apply();
            }
        };
        // Apply starts disabled and is enabled only by checkChanged, once the current properties
        // differ from origProperties.
        applyAction.setEnabled(false);

        commitAction = new AbstractAction(_loc.get("config-ok").toString())
        {
            public void actionPerformed(ActionEvent evt)
            {
                commit();
            }
        };
    }

    /**
     * Apply any changes made, and return <code>true</code> to the show caller.
     */
    public void commit()
    {
        // The flag is set before applying; show reads it after the modal dialog closes to report
        // that OK was used.
        committed = true;
        apply();
    }

    /**
     * Called when editing is cancelled; does nothing by default, since
     * unapplied changes only exist in the editable copies.
     */
    public void rollback()
    {
    }

    /**
     * Apply the changes made.
     */
    public void apply()
    {
        // Merging first copies the edited properties into origProperties, so the following
        // checkChanged normally finds no difference and disables Apply again.
        mergeConfigurations();
        checkChanged();
    }

    /**
     * Prompt for a file to load from, and then load any configuration
     * properties found in the file into the current editor.
     */
    public void performImport()
    {
        File f = FilePicker.loadFile(_loc.get("import-title").toString(),
            _loc.get("import-export-filedesc").toString(), ".properties");
        // A null file means no file was chosen, and nothing is changed.
        if (f == null)
            return;
        try
        {
            // The same file is loaded into every editable copy, not into the originals, so
            // imported values reach the originals only after Apply or OK. The first exception ends
            // the loop, leaving later copies unloaded, and one error dialog is shown.
            for (Iterator i = editingConfigs.iterator(); i.hasNext();)
            {
                Configuration config = (Configuration) i.next();
                config.fromFile(f);
            }
        } catch (Exception e)
        {
            ExceptionPanel.showErrorDialog(this, _loc.get("import-error").toString(), e);
        }
    }

    /**
     * Prompt for a file to store the configurations to, and then store all
     * configuration properties from the editor into the selected file.
     */
    public void performExport()
    {
        File f = FilePicker.saveFile(_loc.get("export-title").toString(),
            _loc.get("import-export-filedesc").toString(), ".properties");
        if (f == null)
            return;
        try
        {
            // Reads the editable copies with defaults included, so unapplied edits and
            // default-valued entries are both written.
            Properties props = getCurrentProperties(true);
            FileOutputStream out = new FileOutputStream(f);
            try
            {
                props.store(out, "");
            } finally
            {
                // The finally block closes the stream even when store fails; the failure then
                // reaches the error dialog below.
                out.close();
            }
        } catch (Exception e)
        {
            ExceptionPanel.showErrorDialog(this, _loc.get("export-error").toString(), e);
        }
    }

    /**
     * Add the given configuration to this tree.
     */
    public void addConfiguration(Configuration config)
    {
        // Passed down through createForm and findEditorComponent to getEditor; the editors built
        // in this class do not read it.
        final ClassLoader loader = getClass().getClassLoader();

        // origConfigs and editingConfigs must stay index-aligned, because mergeConfigurations
        // pairs them by position.
        origConfigs.add(config);
        try
        {
            // From here on, config refers to the copy; reflection failures from copy are rethrown
            // unchecked, keeping only the exception's text.
            config = copy(config);
        } catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        // Every property change on the copy re-evaluates whether Apply should be enabled.
        config.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                checkChanged();
            }
        });
        editingConfigs.add(config);
        // One shared snapshot serves all configurations, so a key present in two configurations
        // keeps the value from the one added last.
        origProperties.putAll(config.toProperties(true));

        // Descriptors and values are treated as parallel arrays: index i of one describes index i
        // of the other.
        PropertyDescriptor[] props = config.getPropertyDescriptors();
        Value[] values = config.getValues();
        List catList = new ArrayList();
        // The TreeMap only groups descriptors by category. Nodes follow catList, which holds
        // first-seen order; for example, categories met as Connection, Cache, Connection give two
        // forms, Connection then Cache.
        Map cats = new TreeMap();
        Map propValues = new HashMap();
        for (int i = 0;
            props != null && i < props.length;
            i++)
        {
            propValues.put(props[i], values[i]);
            String cat = (String) props[i].getValue("propertyCategory");
            List catProperties = (List) cats.get(cat);
            if (catProperties == null)
            {
                cats.put(cat, catProperties = new ArrayList());
                catList.add(cat);
            }
            catProperties.add(props[i]);
        }

        for (Iterator i = catList.iterator(); i.hasNext();)
        {
            String cat = (String) i.next();
            List catProperties = (List) cats.get(cat);
            JComponent comp = createForm(cat,
                (PropertyDescriptor[]) catProperties.toArray(new PropertyDescriptor[0]),
                config, loader);
            // Putting the form at NORTH keeps it at its preferred height instead of stretching it
            // down the panel.
            JPanel formHolder = new XPanel(new BorderLayout());
            formHolder.add(comp, BorderLayout.NORTH);
            add(cat, formHolder);
        }
    }

    protected Value getValue(Configuration config, PropertyDescriptor pd)
    {
        // The descriptor's position in the configuration's array selects the matching value; an
        // unknown descriptor yields null.
        List descs = Arrays.asList(config.getPropertyDescriptors());
        int index = descs.indexOf(pd);
        if (index != -1)
            return config.getValues()[index];
        return null;
    }

    /**
     * Create and return a panel for the given category of properties.
     */
    protected JComponent createForm(String category, PropertyDescriptor[] descs,
        Configuration config, ClassLoader loader)
    {
        // Columns are a right-aligned label at least 40dlu wide, a 3dlu gap, an editor column of
        // 80dlu that grows, and a 7dlu trailing gap. No rows are declared because the builder adds
        // one per append.
        FormLayout layout = new FormLayout("right:max(40dlu;pref), 3dlu, 80dlu:grow, 7dlu", "");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        for (int i = 0;
            i < descs.length;
            i++)
        {
            PropertyDescriptor pd = descs[i];
            com.belridex.conf.Value value = getValue(config, pd);
            Component editor = findEditorComponent(config, value, pd, loader, false);
            editor.getPreferredSize();

            JLabel label = new XLabel(pd.getDisplayName());
            // A tooltip is set only when the descriptor has a short description.
            if (pd.getShortDescription() != null)
                label.setToolTipText(IdeUtils.wrapToolTip(pd.getShortDescription()));
            label.setLabelFor(editor);
            label.setAlignmentX(4.0F);
            label.setAlignmentY(1.0F);

            // Each property takes one row: label, then editor, then nextLine starts the next row.
            builder.append(label, editor);
            builder.nextLine();
        }
        return builder.getPanel();
    }

    protected Component findEditorComponent(Configuration config, Value value,
        PropertyDescriptor pd, ClassLoader loader, boolean useDefault)
    {
        // Only the component is returned; the editor object stays reachable through the listeners
        // it installed on its component and on the configuration.
        final ValueEditor editor = getEditor(config, value, pd, loader, useDefault);
        return editor.getComponent();
    }

    /**
     * This method is responsible for providing component editors based on the
     * type of data managed by the configuration's {@link Value}.  Create
     * and return a new {@link ValueEditor} for the given value.
     */
    protected ValueEditor getEditor(Configuration config, Value value,
        PropertyDescriptor pd, ClassLoader loader, boolean useDefault)
    {
        // The checks run in order, and the first match wins. The alias editors are chosen only
        // when the value has a non-empty alias array; anything else, such as an IntValue without
        // aliases, falls through to a plain text field editing the string form.
        if (value instanceof BooleanValue)
            return new BooleanValueEditor(config, (BooleanValue) value);
        if (value instanceof FileValue)
            return new FileValueEditor(config, (FileValue) value);
        if (value instanceof PluginValue
            && value.getAliases() != null && value.getAliases().length > 0)
            return new StringAliasEditor(config, (PluginValue) value);
        if (value instanceof StringValue
            && value.getAliases() != null && value.getAliases().length > 0)
            return new StringAliasEditor(config, (StringValue) value);
        if (value instanceof IntValue
            && value.getAliases() != null && value.getAliases().length > 0)
            return new IntAliasEditor(config, (IntValue) value);
        if (value instanceof StringListValue)
            return new StringListValueEditor(config, (StringListValue) value);
        return new StringValueEditor(config, value);
    }

    /**
     * Select the first node.
     */
    public void selectFirst()
    {
        // With no rows, nothing is selected.
        if (getTree().getRowCount() > 0)
            getTree().addSelectionInterval(0, 0);
    }

    /**
     * Copies a configuration.
     *
     * @param conf the configuration to copy
     */
    private static Configuration copy(Configuration conf)
        throws IllegalAccessException, InstantiationException
    {
        // The class needs an accessible no-argument constructor. The fresh instance keeps its own
        // defaults, and only the entries that differ from the defaults are copied over.
        Configuration newConfig = (Configuration) conf.getClass().newInstance();
        newConfig.fromProperties(conf.toProperties(false));
        return newConfig;
    }

    /**
     * Show this editor for the given single configuration.
     */
    public boolean show(Component owner, Configuration config)
    {
        return show(owner, new Configuration[]{ config });
    }

    /**
     * Merge the actual configuration value with the edited configurations.
     */
    public void mergeConfigurations()
    {
        // Pairs each original with its copy by index and writes all of the copy's properties,
        // defaults included, into the original and into the snapshot.
        for (int i = 0;
            i < origConfigs.size();
            i++)
        {
            Configuration oldConfig = (Configuration) origConfigs.get(i);
            Configuration newConfig = (Configuration) editingConfigs.get(i);
            Properties props = newConfig.toProperties(true);
            oldConfig.fromProperties(props);
            origProperties.putAll(props);
        }
    }

    /**
     * Return a {@link Properties} object representing the current state of
     * the various configuration objects managed by this editor.
     *
     * @param defaults if <code>false</code>, only entries that differ from
     *        their default values will be listed
     */
    public Properties getCurrentProperties(boolean defaults)
    {
        Properties props = new Properties();
        // When configurations share a key, the value from the later one in the list wins.
        for (int i = 0;
            i < editingConfigs.size();
            i++)
        {
            Configuration newConfig = (Configuration) editingConfigs.get(i);
            props.putAll(newConfig.toProperties(defaults));
        }
        return props;
    }

    /**
     * Show this editor for the given set of configurations.
     */
    public boolean show(Component owner, Configuration[] configs)
    {
        // Configurations are added before the dialog is built; a null array adds none.
        for (int i = 0; configs != null && i < configs.length; i++)
            addConfiguration(configs[i]);

        // Only a Frame ancestor becomes the dialog's parent; a null owner or any other window type
        // leaves it without one.
        Window window = owner == null ? null : SwingUtilities.getWindowAncestor(owner);
        // The dialog is modal, so dialog.show below blocks until one of the buttons disposes it.
        final JDialog dialog = new XDialog(window instanceof Frame ? (Frame) window : null,
            _loc.get("configuration-title").toString(), true);
        Container content = dialog.getContentPane();

        selectFirst();

        content.setLayout(new BorderLayout());
        content.add(this, BorderLayout.CENTER);

        JPanel buttons = new XPanel(new BorderLayout());
        JPanel leftButtons = new XPanel(new FlowLayout());
        buttons.add(leftButtons, BorderLayout.WEST);
        JPanel rightButtons = new XPanel(new FlowLayout());
        buttons.add(rightButtons, BorderLayout.EAST);
        content.add(buttons, BorderLayout.SOUTH);

        XButton button;
        // The button variable is reassigned on each add, so each listener below attaches to the
        // button that was just created.
        leftButtons.add(button = new XButton(importAction));
        leftButtons.add(button = new XButton(exportAction));

        // Cancel runs rollbackAction, and this extra listener also closes the dialog.
        rightButtons.add(button = new XButton(rollbackAction));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                dialog.dispose();
            }
        });
        rightButtons.add(button = new XButton(applyAction));
        // OK runs commitAction, which sets committed and applies; the listener below then closes
        // the dialog and ends the blocking show.
        rightButtons.add(button = new XButton(commitAction));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                dialog.dispose();
            }
        });
        // OK is made the root pane's default button, so Enter triggers it.
        button.setSelected(true);
        button.requestFocus();
        button.requestDefaultFocus();

        JRootPane root = SwingUtilities.getRootPane(button);
        if (root != null)
            root.setDefaultButton(button);

        dialog.setResizable(true);
        dialog.pack();
        // The fixed 700 by 500 size replaces the size chosen by pack.
        dialog.setSize(new Dimension(700, 500));
        // Closing through the window control runs rollback but leaves committed unchanged.
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                rollback();
            }
        });
        // A failure while positioning the dialog is ignored, since placement does not affect the
        // editing.
        try
        {
            dialog.setLocationRelativeTo(window);
        } catch (Exception e)
        {
        }
        dialog.show();
        // Apply alone does not set committed. For example, Apply followed by Cancel returns false
        // even though the originals were already updated.
        return committed;
    }

    /**
     * An alternate implementation for showing the configuration tree using
     * a {@link JOptionPane}.
     */
    public static boolean showOption(Component owner, Configuration[] configs)
    {
        // Only the tree panel is embedded, so its Apply, Import and Export buttons are absent; the
        // option pane supplies OK and Cancel.
        ConfigurationTree tree = new ConfigurationTree();
        for (int i = 0; configs != null && i < configs.length; i++)
            tree.addConfiguration(configs[i]);
        JOptionPane option = new XOptionPane(tree);
        option.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        tree.selectFirst();
        JDialog dialog = option.createDialog(owner,
            _loc.get("configuration-title").toString());
        dialog.setSize(new Dimension(700, 500));
        dialog.show();

        // Anything other than an Integer equal to OK_OPTION counts as cancel, including closing
        // the window.
        boolean ok = option.getValue() instanceof Integer && ((Integer) option.getValue()).intValue() == JOptionPane.OK_OPTION;
        // Edits are merged only on OK; otherwise the originals stay as they were.
        if (ok)
            tree.mergeConfigurations();
        return ok;
    }

    /**
     * Checks to see if any changes have been made to all of the configurations
     * since they were added with {@link #addConfiguration} or last applied.
     */
    public void checkChanged()
    {
        // Properties.equals compares the complete key and value sets, so any added, removed or
        // changed entry enables Apply.
        boolean same = origProperties.equals(getCurrentProperties(true));
        applyAction.setEnabled(!same);
    }

    /**
     * A missing class is reported as NoClassDefFoundError, carrying the original message.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The contract pairs the Value being edited with the Swing component that shows it.
     */
    static interface ValueEditor
    {
        public Value getEditValue();
        public JComponent getComponent();
    }

    static class IntAliasEditor
        extends GenericValueEditor
    {
        private final NumberValueBox picker;

        IntAliasEditor(Configuration config, IntValue value)
        {
            super(config, value);
            // The NumberValueBox is built from the value and its current int.
            picker = new NumberValueBox(value, value.get());
            // initComponent must run after the component field is set, because its first refresh
            // reads that component; the superclass constructor runs too early to do this.
            initComponent();
            // Whenever the component reports a change, it is pushed into the value.
            new GenericListener(picker)
            {
                public void eventOccurred()
                {
                    updateValue();
                }
            }.install();
        }

        public JComponent getComponent()
        {
            return picker;
        }

        protected void updateComponentFromValue()
        {
            picker.setIntValue(((IntValue) getEditValue()).get());
        }

        protected void updateValueFromComponent()
        {
            // If setting fails, the exception is swallowed, and the value keeps its previous
            // content without any message.
            try
            {
                ((IntValue) getEditValue()).set(picker.getIntValue());
            } catch (Exception e)
            {
            }
        }
    }

    static class StringListValueEditor
        extends GenericValueEditor
    {
        private final AddRemoveTable table;
        private final AddRemoveTablePanel panel;

        StringListValueEditor(Configuration config, StringListValue value)
        {
            this(config, value, new AddRemoveTable());
        }

        StringListValueEditor(Configuration config, StringListValue value, AddRemoveTable table)
        {
            super(config, value);
            this.table = table;
            // The table always gets a minimum size of 100 by 100.
            table.setMinimumSize(new Dimension(100, 100));

            // The font comes from the look and feel; a 12-point monospaced font is used when it
            // supplies none.
            Font f = UIManager.getFont("List.font");
            if (f == null)
                f = new Font("Monospaced", Font.PLAIN, 12);
            table.setFont(f);
            panel = new AddRemoveTablePanel(table);
            panel.setPreferredSize(new Dimension(200, 100));
            initComponent();
            new GenericListener(table)
            {
                public void eventOccurred()
                {
                    updateValue();
                }
            }.install();
        }

        public JComponent getComponent()
        {
            return panel;
        }

        protected void updateComponentFromValue()
        {
            // Loads the list's entries into the table's single column.
            table.setSingleColumnData(((StringListValue) getEditValue()).get());
        }

        protected void updateValueFromComponent()
        {
            try
            {
                ((StringListValue) getEditValue()).set(table.getSingleColumnData());
            } catch (Exception e)
            {
            }
        }
    }

    static class StringAliasEditor
        extends GenericValueEditor
    {
        private final JComboBox combo = new XComboBox();

        StringAliasEditor(Configuration config, Value value)
        {
            super(config, value);
            // The alias array is read in steps of two, so only even indices become combo items; a
            // four-entry array gives the items at indices 0 and 2.
            String[] aliases = value.getAliases();
            for (int i = 0; i < aliases.length; i += 2)
                combo.addItem(aliases[i]);
            // The combo is editable, so values outside the alias list can be typed.
            combo.setEditable(true);
            initComponent();
            new GenericListener(combo)
            {
                public void eventOccurred()
                {
                    updateValue();
                }
            }.install();
        }

        public JComponent getComponent()
        {
            return combo;
        }

        protected void updateComponentFromValue()
        {
            combo.setSelectedItem(getEditValue().getString());
        }

        protected void updateValueFromComponent()
        {
            try
            {
                // A null selection throws here and is swallowed, leaving the value unchanged.
                getEditValue().setString(combo.getSelectedItem().toString());
            } catch (Exception e)
            {
            }
        }
    }

    static class BooleanValueEditor
        extends GenericValueEditor
    {
        private final JCheckBox checkbox = new XCheckBox();

        BooleanValueEditor(Configuration config, BooleanValue value)
        {
            super(config, value);
            initComponent();
            new GenericListener(checkbox)
            {
                public void eventOccurred()
                {
                    updateValue();
                }
            }.install();
        }

        public JComponent getComponent()
        {
            return checkbox;
        }

        protected void updateComponentFromValue()
        {
            checkbox.setSelected(((BooleanValue) getEditValue()).get());
        }

        protected void updateValueFromComponent()
        {
            try
            {
                ((BooleanValue) getEditValue()).set(checkbox.isSelected());
            } catch (Exception e)
            {
            }
        }
    }

    static class FileValueEditor
        extends GenericValueEditor
    {
        private final FileTextField field = new FileTextField();
        /**
         * The field's select panel is what appears in the form, while change events are taken from
         * the field itself.
         */
        private final JComponent selectPanel = field.getSelectPanel();

        FileValueEditor(Configuration config, Value value)
        {
            super(config, value);
            initComponent();
            new GenericListener(field)
            {
                public void eventOccurred()
                {
                    updateValue();
                }
            }.install();
        }

        public JComponent getComponent()
        {
            return selectPanel;
        }

        protected void updateComponentFromValue()
        {
            field.setText(getEditValue().getString());
        }

        protected void updateValueFromComponent()
        {
            try
            {
                getEditValue().setString(field.getText());
            } catch (Exception e)
            {
            }
        }
    }

    static class StringValueEditor
        extends GenericValueEditor
    {
        private final JTextField field = new XTextField(20);

        StringValueEditor(Configuration config, Value value)
        {
            super(config, value);
            initComponent();
            new GenericListener(field)
            {
                public void eventOccurred()
                {
                    updateValue();
                }
            }.install();
        }

        public JComponent getComponent()
        {
            return field;
        }

        protected void updateComponentFromValue()
        {
            String str = getEditValue().getString();
            // A null string is shown as empty text.
            if (str == null)
                str = "";
            // The width is at least 10 columns and grows with the text; for example, "abc" gives
            // 10 columns and a 25-character value gives 25.
            field.setColumns(Math.max(10, str.length()));
            field.setText(str);
        }

        protected void updateValueFromComponent()
        {
            try
            {
                getEditValue().setString(field.getText());
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Base for the two-way sync between one Value and its widget. Subclasses supply the component
     * and the two copy methods, and they must call initComponent once that component exists.
     */
    static abstract class GenericValueEditor
        implements ValueEditor
    {
        private final Configuration config;
        private final Value value;
        /**
         * Breaks feedback loops. A widget edit calls updateValue, which sets the value; if the
         * configuration reports the change during that set, updateComponent sees the flag and
         * returns instead of rewriting the widget being edited.
         */
        private boolean updating = false;

        GenericValueEditor(Configuration config, Value value)
        {
            this.config = config;
            this.value = value;
        }

        protected void initComponent()
        {
            // The widget is filled from the value before listening, so it starts out showing the
            // current setting.
            updateComponent();
            config.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Only changes to this editor's own property refresh its widget.
                    if (evt.getPropertyName().equals(value.getProperty()))
                        updateComponent();
                }
            });
        }

        protected abstract void updateComponentFromValue();

        protected abstract void updateValueFromComponent();

        protected final void updateComponent()
        {
            if (updating)
                return;
            updating = true;
            try
            {
                updateComponentFromValue();
            } finally
            {
                // Clearing the flag in finally keeps the editor responsive after a failed copy.
                updating = false;
            }
        }

        protected final void updateValue()
        {
            if (updating)
                return;
            updating = true;

            try
            {
                updateValueFromComponent();
            } finally
            {
                updating = false;
            }
        }

        public abstract JComponent getComponent();

        public Value getEditValue()
        {
            return value;
        }
    }
}
