/*
 * Edits either one plugin or a list of plugins as a two-column table of class name and properties
 * string. Add and remove buttons appear only in list mode. The constructors load the value's
 * current classes and properties into the Model. The Table reads the Model's Plugin rows to pick a
 * renderer and editor for each cell. Class cells use a PluginComboBox editor and are colored by
 * whether the class loads through the given class loader. Properties cells open a bean dialog when
 * the class resolves. Each cell edit fires an ActionEvent whose command is the comma-delimited
 * string rebuilt by getString.
 */
package com.belridex.ide.ui;

import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.Value;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XComponent;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import serp.util.Localizer;

/**
 * Single component for editing plugins in all their glory.
 *
 */
public class PluginComponent
    extends XComponent
{
    /**
     * Shared with the nested Model and PropertiesEditor for column names and the dialog title.
     */
    static final Localizer _loc = Localizer.forPackage(PluginComponent.class);

    ////////////
    // Fields //
    ////////////

    /**
     * No properties string.
     */
    private static final String _none = _loc.get("plugin-noprops");

    /**
     * Used only in single mode, on the properties cell both when rendered and when edited.
     */
    private static final Border _singleBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED);

    /**
     * Column constants.
     */
    private static final int CLASS = 0;
    /**
     * Column indices into Model; Table treats any column other than PROPS as the class column.
     */
    private static final int PROPS = 1;

    /**
     * UI stuff.
     */
    private JTable _table;
    private JButton _add;
    private JButton _remove;
    /**
     * Set true only by the PluginValue constructor, before init reads it to choose the layout; it
     * later decides whether the buttons and table header exist.
     */
    private boolean _single = false;

    /**
     * The classloader to use for class validation.
     */
    private ClassLoader _loader;

    /**
     * Stuff to color class names by whether they're okay or nay and show
     * aliases.
     */
    private ComboBoxTableCellRenderer _renderer;

    /**
     * The plugin we're editing.
     */
    private Value _plugin;

    /**
     * The model that backs up the table.
     */
    private Model _model;

    /**
     * Our fancy editors.
     */
    private javax.swing.table.TableCellEditor _classEditor;
    private javax.swing.table.TableCellEditor _propertiesEditor;

    //////////////////
    // Constructors //
    //////////////////

    public PluginComponent(PluginValue plugin, ClassLoader loader)
    {
        super();
        // Must precede init, which builds the one-row layout without header or buttons when this
        // is true.
        _single = true;
        _plugin = plugin;
        _loader = loader;
        // One-element arrays let init treat the single plugin exactly like a list.
        init(new String[]
        { plugin.getClassName() }, new String[]
        { plugin.getProperties() });
    }

    public PluginComponent(PluginListValue plugin, ClassLoader loader)
    {
        super();
        _plugin = plugin;
        _loader = loader;

        // These arrays are parallel; init reads props[i] for each class, so props must be at least
        // as long as classes.
        String[] classes = plugin.getClassNames();
        String[] props = plugin.getProperties();

        init(classes, props);
    }

    ////////////
    // Access //
    ////////////

    /**
     * Returns the comma-delimited list of user-specified plugins.
     */
    public String getString()
    {
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        Plugin plugin;

        // Rows with a null class are skipped, commas go only between emitted entries, and
        // properties are wrapped in parentheses only when non-empty. Example: rows (A, "x=1"),
        // (null, "y=2"), (B, "") give alias(A)(x=1),alias(B).
        for (Iterator i = _model.values.iterator(); i.hasNext();)
        {
            plugin = (Plugin) i.next();

            // makes no difference to have items with no classes
            if (plugin.cls == null)
                continue;

            // A skipped leading row never leaves a leading comma, because the flag flips only on
            // the first emitted entry.
            if (first)
                first = false;
            else
                buf.append(',');

            // alias the class
            buf.append(_plugin.alias(plugin.cls));

            // add the properties if necessary
            if (IdeUtils.isEmpty(plugin.props))
                continue;

            buf.append('(');
            buf.append(plugin.props);
            buf.append(')');
        }

        return buf.toString();
    }

    ////////////
    // Set-up //
    ////////////

    /**
     * Set up components given the list of classes and properties.
     */
    private void init(String[] classes, String[] props)
    {
        // alias -> class
        String[] aliases = _plugin.getAliases();
        // getAliases returns alias/class pairs in one flat array, and only the even indices are
        // kept. Example: {integer, java.lang.Integer, string, java.lang.String} gives keys
        // {integer, string} for the class renderer.
        String[] keys = new String[aliases.length / 2];

        for (int i = 0; i < aliases.length; i += 2)
            keys[i / 2] = aliases[i];

        // create the renderer
        _renderer = new ComboBoxTableCellRenderer(
            keys,
            true,
            true);

        // One shared editor serves every class cell.
        _classEditor = new DefaultCellEditor(new PluginComboBox(
            String.class.getName(),
            _plugin,
            _loader));

        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        // The scroll pane spans three grid rows in column 1, so the add and remove buttons at rows
        // 1 and 2 of column 2 sit beside it. Its weights give it all extra space.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.fill = gbc.BOTH;

        // Model is created before Table because the table is built on it.
        _model = new Model(this);
        _table = new Table(this, _model);
        // Row height follows the combo renderer's preferred height so class cells are not clipped.
        _table.setRowHeight(_renderer.getPreferredSize().height);

        // add with scroll pane
        JScrollPane scroll;

        // Single mode shows no scrollbars, no border and no header.
        if (_single)
        {
            scroll = new XScrollPane(
                _table,
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            IdeUtils.setTableScroll(_table, 1);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            // Without a header, setFont must not call getTableHeader, which is why it checks
            // _single.
            _table.setTableHeader(null);
        }
        else
        {
            scroll = new XScrollPane(_table,
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            IdeUtils.setTableScroll(_table, 3);
        }

        add(scroll, gbc);

        // In single mode _add and _remove stay null and no listeners are installed.
        if (!_single)
        {
            // add and remove buttons
            gbc.gridheight = 1;
            gbc.gridx = 2;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.fill = gbc.HORIZONTAL;

            _add = new XButton(IdeConstants.ADD);
            add(_add, gbc);

            gbc.gridy = 2;
            _remove = new XButton(IdeConstants.REMOVE);
            add(_remove, gbc);

            installListeners();
        }

        // add the initial values
        for (int i = 0; i < classes.length; i++)
            _model.addRow(_plugin.alias(classes[i]), props[i]);

        // Built last because PropertiesEditor copies the table's foreground and font, so _table
        // must already exist.
        _propertiesEditor = new PropertiesEditor(this);
    }

    /**
     * Install the button listeners.
     */
    private void installListeners()
    {
        _add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // The new row has a null class, so getString skips it until a class is chosen.
                _model.addRow(null, null);
            }
        });

        _remove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                int row =
                    _table.getSelectionModel().getAnchorSelectionIndex();
                _model.removeRow(row);
            }
        });
    }

    /**
     * Returns a class for the given alias.
     */
    private Class unalias(String name)
    {
        String cls = _plugin.unalias(name);

        try
        {
            // Loads without initializing the class. Any exception yields null, which getCellEditor
            // takes to mean there is no bean to configure.
            return Class.forName(cls, false, _loader);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    //////////////////////////////////
    // XComponent overidden methods //
    //////////////////////////////////

    public void setFont(Font font)
    {
        _table.setFont(font);

        // The buttons and the header exist only in list mode.
        if (!_single)
        {
            _add.setFont(font);
            _remove.setFont(font);
            _table.getTableHeader().setFont(font);
        }

        super.setFont(font);
    }

    ///////////////////////////////
    // Registering for listeners //
    ///////////////////////////////

    public void addActionListener(ActionListener listener)
    {
        // Listeners are kept in the inherited listenerList under the ActionListener key.
        listenerList.add(java.awt.event.ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        listenerList.remove(java.awt.event.ActionListener.class, listener);
    }

    private void fireActionEvent()
    {
        ActionEvent ae = null;
        EventListener[] listeners =
            listenerList.getListeners(java.awt.event.ActionListener.class);

        for (int i = 0; i < listeners.length; i++)
        {
            // The event is built lazily on the first listener, so getString runs once per fire and
            // only when someone listens; the string becomes the action command.
            if (ae == null)
                ae = new ActionEvent(
                    this,
                    ActionEvent.ACTION_PERFORMED,
                    getString());

            ((ActionListener) listeners[i]).actionPerformed(ae);
        }
    }

    //////////
    // Main //
    //////////

    private static class Foo
    {
        private Foo()
        {
        }

        public void setFoo(String foo)
        {
        }

        public String getFoo()
        {
            return "Foo";
        }
    }

    public static void main(String[] args)
    {
        // Demo: builds an aliased PluginValue, edits it in a confirm dialog, prints the resulting
        // string and exits.
        PluginValue value = new PluginValue("foo");
        value.setDefault("goo");
        value.setAliases(new String[]
        { "false", null, "integer", Integer.class.getName(), "double",
        Double.class.getName(), "number", Number.class.getName(), "float",
        Float.class.getName(), "string", String.class.getName() });
        value.setString("false");

        PluginComponent component = new PluginComponent(
            value,
            PluginComboBox.class.getClassLoader());

        Dialogs.showConfirmDialog(null, component);

        System.out.println("Props;" + component.getString());

        System.exit(0);
    }

    /**
     * Data model for table component.  Stores the classes as Strings.
     */
    private static class Model
        extends AbstractTableModel
    {
        /**
         * Holds Plugin rows in display order, so a row index equals a list index; Table reads this
         * list directly too.
         */
        private List values;

        private final PluginComponent pluginComponent;

        private Model(PluginComponent pluginComponent)
        {
            this.pluginComponent = pluginComponent;
            values = new LinkedList();
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int col)
        {
            if (col == CLASS)
                return _loc.get("plugin-class");
            else
                return _loc.get("plugin-props");
        }

        public int getRowCount()
        {
            return values.size();
        }

        /**
         * Remove the given index and return the plugin value removed, or
         * null otherwise.
         */
        public Plugin removeRow(int row)
        {
            // Out-of-range rows, including -1, return null and fire no event.
            if (row < 0 || row >= values.size())
                return null;

            Plugin p = (Plugin) values.remove(row);
            fireTableRowsDeleted(row, row);

            return p;
        }

        /**
         * Add a row.
         */
        public void addRow(String cls, String props)
        {
            // Plugin is an inner class of PluginComponent, so this static model creates it through
            // the held component.
            values.add(pluginComponent.new Plugin(cls, props));
            fireTableRowsInserted(values.size() - 1, values.size() - 1);
        }

        public boolean isCellEditable(int row, int col)
        {
            return true;
        }

        public Object getValueAt(int row, int col)
        {
            Plugin plugin = (Plugin) values.get(row);

            if (CLASS == col)
                return plugin.cls;
            else
                return plugin.props;
        }

        public void setValueAt(Object val, int row, int col)
        {
            Plugin plugin = (Plugin) values.get(row);

            // Values are stored as strings, and null stays null. The row is updated before
            // fireActionEvent, so the command from getString already holds the new value.
            if (CLASS == col)
                plugin.cls = (val == null) ? null : val.toString();
            else
                plugin.props = (val == null) ? null : val.toString();
            fireTableCellUpdated(row, col);

            pluginComponent.fireActionEvent();
        }
    }

    /**
     * A plugin is a class, properties tuple.
     */
    private class Plugin
    {
        /**
         * cls is the displayed, aliased class name and is null for rows just added; props may be
         * null or empty.
         */
        String cls;
        String props;

        Plugin(String cls, String props)
        {
            this.cls = cls;
            this.props = props;
        }
    }

    /**
     * Custom table so we can have different editors and renderers with classes
     * v. properties.
     */
    private static class Table
        extends XTable
    {
        private final PluginComponent pluginComponent;

        Table(PluginComponent pluginComponent, Model model)
        {
            super(model);
            this.pluginComponent = pluginComponent;
        }

        public Component prepareRenderer(TableCellRenderer renderer, int row,
            int col)
        {
            Component c;

            // Any non-properties column gets the normal renderer with the table's font forced on
            // it.
            if (col != PROPS)
            {
                c = super.prepareRenderer(renderer, row, col);
                c.setFont(getFont());

                return c;
            }

            // const properties string if the property is not empty
            Plugin plugin = (Plugin) pluginComponent._model.values.get(row);

            // Non-empty properties render normally; empty ones fall through to show the _none
            // placeholder.
            if (!IdeUtils.isEmpty(plugin.props))
            {
                c = super.prepareRenderer(renderer, row, col);

                if (pluginComponent._single && (c instanceof JComponent))
                    ((JComponent) c).setBorder(_singleBorder);

                return c;
            }

            // Selection and focus are computed by hand because the renderer is called with _none
            // instead of the cell value, bypassing super. Focus needs the row anchor, the column
            // anchor and table focus together.
            boolean selected = this.isCellSelected(row, col);
            boolean rowFocus =
                selectionModel.getAnchorSelectionIndex() == row;
            boolean colFocus = columnModel.getSelectionModel().
                getAnchorSelectionIndex() == col;
            boolean focus = rowFocus && colFocus && this.hasFocus();

            c = renderer.getTableCellRendererComponent(
                this,
                _none,
                selected,
                focus,
                row,
                col);

            if (pluginComponent._single && (c instanceof JComponent))
                ((JComponent) c).setBorder(_singleBorder);

            c.setFont(getFont());

            return c;
        }

        public TableCellRenderer getCellRenderer(int row, int col)
        {
            // Properties cells keep the table's default renderer.
            if (col == PROPS)
                return super.getCellRenderer(row, col);

            Plugin plugin = (Plugin) pluginComponent._model.values.get(row);

            // color the class name renderer based on whether we can find
            // the class.
            JTextComponent text = (JTextComponent) pluginComponent.
                _renderer.getEditor().getEditorComponent();
            // The class column always uses the one shared renderer, so its editor text color is
            // set here for each cell just before painting. The color is valid if the class loads
            // or the name is empty, since forName is then skipped, and invalid on any exception.
            String cls = pluginComponent._plugin.unalias(plugin.cls);

            try
            {
                if (!IdeUtils.isEmpty(cls))
                    Class.forName(
                        cls,
                        false,
                        pluginComponent._loader);
                text.setForeground(IdeConstants.VALID_COLOR);
            }
            catch (Exception e)
            {
                text.setForeground(IdeConstants.INVALID_COLOR);
            }

            return pluginComponent._renderer;
        }

        public Component prepareEditor(TableCellEditor editor, int row,
            int col)
        {
            Component c = super.prepareEditor(editor, row, col);
            c.setFont(getFont());

            // The bevel is added only to the properties editor in single mode.
            if (col == PROPS && pluginComponent._single && c instanceof JComponent)
                ((JComponent) c).setBorder(_singleBorder);

            return c;
        }

        public TableCellEditor getCellEditor(int row, int col)
        {
            Plugin plugin = (Plugin) pluginComponent._model.values.get(row);

            if (col == PROPS)
            {
                // The bean dialog editor is used only when the row's class resolves; otherwise the
                // default editor from super edits the raw string.
                if (pluginComponent.unalias(plugin.cls) == null)
                    return super.getCellEditor(row, col);

                return pluginComponent._propertiesEditor;
            }

            return pluginComponent._classEditor;
        }
    }

    /**
     * Turns a properties cell into a button that opens a bean configuration dialog; the dialog's
     * result becomes the cell value.
     */
    static class PropertiesEditor
        extends DefaultCellEditor
    {
        String value;
        JButton button;
        /**
         * The resolved class of the row being edited, refreshed each time editing starts.
         */
        Class bean;

        final PluginComponent pluginComponent;

        public PropertiesEditor(final PluginComponent pluginComponent)
        {
            super(new XTextField());
            this.pluginComponent = pluginComponent;
            button = new XButton();
            button.setForeground(pluginComponent._table.getForeground());
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setFont(pluginComponent._table.getFont());
            // Replaces DefaultCellEditor's text field with the button, and editing starts on a
            // single click.
            this.editorComponent = button;
            this.setClickCountToStart(1);

            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // The dialog result is stored before editing stops, so the table's call to
                    // getCellEditorValue hands it to Model.setValueAt.
                    value = BeanComponent.configureDialog(
                        pluginComponent.getParent(),
                        _loc.get("plugin-title"),
                        bean,
                        value);
                    fireEditingStopped();
                }
            });
        }

        public Object getCellEditorValue()
        {
            return value;
        }

        public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean selected,
            int row,
            int col)
        {
            ((JButton) editorComponent).setText((value == null) ?
                null :
                value.toString());

            // Captures the current properties so the dialog starts from them.
            this.value = (String) value;

            // Column 0 is CLASS; the bean class is re-resolved from the row's current class name
            // on every edit.
            bean = pluginComponent.unalias(table.getValueAt(row, 0).toString());

            return editorComponent;
        }
    }
}
