/*
 * Builds a Swing editor that lets a user pick a bean class's primitive and String properties,
 * assign them values, and serialize the rows back into a comma-delimited key=value string. The
 * constructors only store their inputs. getComponent lazily runs init, which calls buildTable,
 * which introspects the bean and seeds rows from the starting properties string, so getComponent
 * must run before getProperties or doValidation touch the model. The Model's list of Attribute
 * rows is the shared state: Table reads it to choose per-row renderers and editors, and the add
 * and remove buttons change it. A combo box holds the property names that are offered for new
 * rows, and its items are taken out and put back as rows claim and release names.
 */
package com.belridex.ide.ui;

import org.apache.commons.lang.StringUtils;
import com.belridex.conf.Configurations;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.IdeException;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Provides a component that allows a user to construct properties for
 * the given bean class. Under this scheme, a bean and its properties can
 * also be represented as a delimited-string of property names and values,
 * as a plugin. For example, a bean of the given state:
 * <br />
 * <code>public class Foo
 * {
 * private int _one;
 * private String _two;
 * private float _three;
 *
 * public void setOne (int one)
 * { _one = one; }
 * public void setTwo (String two)
 * { _two = two; }
 * public void setThree (float three)
 * { _three = three; }
 * }</code>
 * <br />
 * May have the following properties string:
 * <br />
 * <code>One=1,Two="String with a comma, quoted",Three=3.14</code>
 *
 */
public class BeanComponent
    implements ActionListener, ListSelectionListener, Validator
{
    /**
     * Looks up localized messages such as bean-format and bean-desc for this class's package; the
     * Class argument comes from the lazily cached beanComponentClass field.
     */
    private static final Localizer _loc = Localizer.forPackage
        (BeanComponent.beanComponentClass == null ? (BeanComponent.beanComponentClass = loadClass("com.belridex.ide.ui.BeanComponent")) : BeanComponent.beanComponentClass);

    /**
     * Column indices shared by Model and Table: column 0 holds the property name and column 1 its
     * value.
     */
    private static final int KEY = 0;
    private static final int VALUE = 1;

    private final Class _bean;

    /**
     * Starting properties string; it is parsed in buildTable and returned unchanged by
     * configureDialog when the dialog is cancelled.
     */
    private String _default;
    /**
     * Maps each capitalised property name to its PropertyDescriptor; it is null until introspect
     * runs, and after that Table and Model look up value types through it.
     */
    private Map _props;

    private JPanel _panel;
    private JButton _add;
    private JButton _remove;
    private Model _model;
    private Table _table;
    /**
     * Shared editor for every cell of the key column, wrapping _attrs, so removing an item from
     * _attrs immediately narrows what the key editor offers.
     */
    private RetainComboBoxEditor _attribute;
    private JComboBox _attrs;
    private ComboBoxTableCellRenderer _renderer;
    /**
     * MessageFormat pattern for the header label; in init, {0} is replaced with the bean class's
     * fully qualified name.
     */
    private String _format;
    private String _desc;

    /**
     * Constructs a bean component.
     *
     * @param properties the properties to start with in delimited string format
     */
    public BeanComponent(Class beanClass, String properties)
    {
        this(beanClass, properties, _loc.get("bean-format"), 
            _loc.get("bean-desc"));
    }

    /**
     * Constructs a bean component with custom descriptor format and label.
     * 
     * @param properties the properties to start with in delimited string format
     * @param format the format of the descriptor
     * @param desc the description to place over the title
     */
    public BeanComponent(Class beanClass, String properties, String format,
        String desc)
    {
        // No UI is built here; init runs on the first call to getComponent.
        _bean = beanClass;
        _default = properties;
        _format = format;
        _desc = desc;
    }

    /**
     * Lazily initialize the component.
     */
    private void init()
    {
        // Layout: the label spans both columns on row 0. The table fills column 0 from row 1 down
        // over three rows and takes all extra space. The add and remove buttons stack in column 1
        // on rows 1 and 2.
        _panel = new XPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(3, 10, 3, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        InfoLabel label = new InfoLabel(MessageFormat.format(_format,
            new Object[]{ _bean.getName() }), _desc);
        _panel.add(label, gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;

        gbc.gridheight = 3;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // buildTable creates _model, _attrs, _attribute and _renderer, which every later method
        // relies on, so it has to run before anything else uses them.
        _table = buildTable();
        _table.getSelectionModel().addListSelectionListener(this);
        IdeUtils.setTableScroll(_table, 4);
        // Horizontal scrolling is disabled; a vertical bar appears only when the rows overflow.
        JScrollPane scroll = new XScrollPane(_table,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _panel.add(scroll, gbc);
        // Moves to column 1 for the buttons, since gridwidth is 1 at this point.
        gbc.gridx += gbc.gridwidth;

        // The buttons take no extra space and fill only horizontally, so they keep their preferred
        // height while matching the column width.
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _add = new XButton(IdeConstants.ADD);
        _add.addActionListener(this);
        _panel.add(_add, gbc);
        gbc.gridy++;

        _remove = new XButton(IdeConstants.REMOVE);
        _remove.addActionListener(this);
        _panel.add(_remove, gbc);
    }

    /**
     * Introspects the bean to find valid properties.
     *
     * @return the list of property names for this bean
     */
    private String[] introspect()
    {
        // A TreeMap keeps the names sorted, so the returned array and the key combo list the
        // properties alphabetically.
        _props = new TreeMap();

        try
        {
            BeanInfo info = Introspector.getBeanInfo(_bean);
            PropertyDescriptor[] pds = info.getPropertyDescriptors();
            Class type;
            for (int i = 0; i < pds.length; i++)
            {
                type = pds[i].getPropertyType();
                // Only primitive and String properties are kept; the Class-typed class property
                // that the Introspector reports for every bean is skipped, as is a null type,
                // which an indexed-only property has. A property named one is stored under the key
                // One.
                if (type != null && (type.isPrimitive() || 
                    (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).equals(type)))
                    _props.put(StringUtils.capitalise(pds[i].getName()),
                        pds[i]);
            }
        }
        catch (IntrospectionException ie)
        {
            // Introspection failures are rethrown as IdeException with the message key intro, so
            // building the component fails instead of showing an empty table.
            throw new IdeException("intro", ie);
        }

        return (String[]) _props.keySet().toArray(new String[0]);
    }

    /**
     * Build the table to display.
     */
    private Table buildTable()
    {
        // Parses the starting string first, then introspects so that _props is ready for the key
        // lookups in the loop below.
        Options opts = Configurations.parseProperties(_default);
        String[] props = introspect();

        // The combo starts with every valid name; names used by seeded rows are removed in the
        // loop, leaving only the unused names.
        _attrs = new XComboBox(props);
        _attribute = new RetainComboBoxEditor(_attrs);
        _renderer = new ComboBoxTableCellRenderer(props);
        _model = new Model(this);

        Enumeration e = opts.propertyNames();
        String key;
        PropertyDescriptor pd;
        Object value;
        Class type;
        while (e.hasMoreElements())
        {
            // Keys from the string are capitalised to match _props, so a key written as one finds
            // the One property; keys that are not primitive or String properties of the bean are
            // dropped.
            key = StringUtils.capitalise((String) e.nextElement());
            pd = (PropertyDescriptor) _props.get(key);
            if (pd == null) {
                continue;
            }

            value = null;
            // filter turns a primitive type into its wrapper, so an int property is parsed as
            // Integer and a boolean as Boolean; every other type, including long and double, keeps
            // the raw string.
            type = filter(pd);
            try
            {
            	if ((integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass).equals(type))
                    value = new Integer(opts.getIntProperty(key));
                else if ((booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass).equals(type))
                    value = new Boolean(opts.getBooleanProperty(key));
                else
                    value = opts.getProperty(key);
            }
            catch (NumberFormatException nfe)
            {
                // just use null
            }

            // Stored rows are added directly, so an earlier empty value does not drop later
            // properties.
            _attrs.removeItem(key);
            // A value that failed to parse stays null, so the row still appears but doValidation
            // reports it until the user fills it in.
            _model.attrs.add(new Attribute(key, value));
        }

        Table table = new Table(this, _model);
        // Row height is the taller of the combo renderer and the key editor, so the combo is not
        // clipped whether the cell is shown or being edited.
        table.setRowHeight(
            Math.max(_renderer.getPreferredSize().height,
                _attribute.getComponent().getPreferredSize().height));

        return table;
    }

    /**
     * Return the properties, in delimited-string format as described
     * in {@link Configurations#parseProperties}.
     */
    public String getProperties()
    {
        // Example: rows (One, 1), (Two, "a, b") and (Three, null) give One=1,Two="a, b". The null
        // row is skipped, and a value containing a comma is wrapped in double quotes.
        StringBuffer buf = new StringBuffer();
        // _model is created in buildTable, so getComponent must have been called before this
        // method runs.
        synchronized (_model.attrs)
        {
            boolean first = true;
            Attribute attr;
            String val;
            for (Iterator i = _model.attrs.iterator(); i.hasNext();)
            {
                attr = (Attribute) i.next();
                if (attr.value == null || attr.key == null)
                    continue;

                // A comma goes before every entry except the first one written, so skipped rows
                // never leave a stray separator.
                if (first)
                    first = false;
                else
                    buf.append(',');

                buf.append(attr.key);
                buf.append('=');
                val = attr.value.toString();
                if (val.indexOf(",") >= 0)
                    val = '"' + val + '"';
                buf.append(val);
            }
        }

        return buf.toString();
    }

    /**
     * {@link Validator} implementation.
     */
    public void doValidation()
    {
        // Fails when any row has a null or empty value; the table is passed with the message so
        // the caller can point at it.
        if (!_model.doValidation())
            throw new Validator.ValidationException(_loc.get("bean-validation"), 
                _table);
    }

    /**
     * Return the configuration component.
     */
    public JComponent getComponent()
    {
        // Builds the UI only once; later calls return the same panel.
        if (_panel == null)
            init();
        return _panel;
    }

    /**
     * Action handler.
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Only the add and remove buttons register this listener, so any source other than _add is
        // treated as remove.
        if (_add == ae.getSource())
            addPressed();
        else
            removePressed();
    }

    /**
     * The add button was pressed, so add a new item.
     */
    private void addPressed()
    {
        // Refuses to add a blank row while any existing row still lacks a value, so the user must
        // finish that row first.
        if (!_model.doValidation())
            return;

        // Appends a row with a null key and value; Model.addRow repeats the validation check.
        _model.addRow();
    }

    /**
     * Adds to the attribute box if it is not already in the model.
     */
    private void safeAdd(Object o)
    {
        if (o == null)
            return;

        // Checking the index first keeps each name in the combo at most once.
        DefaultComboBoxModel model = (DefaultComboBoxModel) _attrs.getModel();
        if (model.getIndexOf(o) < 0)
            _attrs.addItem(o);
    }

    /**
     * The remove button was pressed, so remove the current item.
     */
    private void removePressed()
    {
        // The anchor index is the row the user last selected; a value of -1 means nothing is
        // selected.
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        if (row < 0)
            return;

        // A named row's property goes back into the combo so another row can use it, and since the
        // combo is then non-empty the add button is re-enabled.
        Attribute attr = _model.removeRow(row);
        if (attr.key != null)
            safeAdd(attr.key);
        checkAddButton();
    }

    /**
     * Check to see if the add button is enabled.
     */
    public void checkAddButton()
    {
        // When every property is already used by a row the combo is empty, and adding is disabled.
        _add.setEnabled(_attrs.getItemCount() > 0);
    }

    /**
     * {@link ListSelectionListener} implementation.
     */
    public void valueChanged(ListSelectionEvent lse)
    {
        int row = _table.getSelectionModel().getAnchorSelectionIndex();
        // Remove is enabled only while some row is anchored.
        _remove.setEnabled(row >= 0);
    }

    /**
     * Maps each primitive property type to its wrapper so that JTable's type-keyed lookup of
     * default renderers and editors applies; for example, int becomes Integer, and boolean becomes
     * Boolean, which JTable shows as a check box. String and any other type are returned
     * unchanged.
     */
    private Class filter(PropertyDescriptor pd)
    {
        Class type = pd.getPropertyType();
        if (int.class.equals(type))
            return (integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass);
        else if (short.class.equals(type))
            return (shortClass == null ? (shortClass = loadClass("java.lang.Short")) : shortClass);
        else if (long.class.equals(type))
            return (longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass);
        else if (double.class.equals(type))
            return (doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass);
        else if (float.class.equals(type))
            return (floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass);
        else if (boolean.class.equals(type))
            return (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass);
        return type;
    }

    /**
     * Runs a dialog on the given bean class to set its basic properties
     * over the given configuration. Use the {@link BeanComponent} constructor
     * to manipulate the dialog yourself.
     */
    public static String configureDialog(Component owner, String title,
        Class beanClass, String properties)
    {
        return configureDialog(owner, title, beanClass, properties,
            _loc.get("bean-format"), _loc.get("bean-desc"));
    }

    /**
     * Runs a dialog on the given bean class to set its basic properties
     * over the given configuration. Use the {@link BeanComponent} constructor
     * to manipulate the dialog yourself.
     */
    public static String configureDialog(Component owner, String title,
        Class beanClass, String properties, String format, String desc)
    {
        // getComponent forces the lazy init before sizing, since setPreferredSize needs the panel
        // to exist.
        BeanComponent bc = new BeanComponent(beanClass, properties, format,
            desc);
        bc.getComponent().setPreferredSize(new Dimension(500, 300));
        int retVal = Dialogs.showConfirmDialog(owner, bc.getComponent(), title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Only an explicit cancel returns the original string; any other result returns the edited
        // properties.
        if (JOptionPane.CANCEL_OPTION == retVal)
            return bc._default;
        else
            return bc.getProperties();
    }
	/**
	 * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError; the
	 * static Class fields cache its results on first use.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * One table row: key is null until a property is chosen, and value is null until it is entered
	 * or reset. The class is non-static, so Model creates it through component.new.
	 */
	private class Attribute {

        String key;
        Object value;

        Attribute(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    private static class Model extends AbstractTableModel
    {
        /**
         * Ordered rows shown by the table; Table, getProperties and BeanComponent read this list
         * directly.
         */
        List attrs;
        private final BeanComponent component;
        private Model (BeanComponent component)
        {
            this.component = component;
            attrs = new LinkedList();
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int col)
        {
            // Column headers come from the localized messages bean-key and bean-value; any other
            // column index is rejected.
            switch (col)
            {
                case KEY:
                    return _loc.get("bean-key");
                case VALUE:
                    return _loc.get("bean-value");
                default:
                    throw new IllegalArgumentException();
            }
        }

        public int getRowCount()
        {
            return attrs.size();
        }

        /**
         * Ensure that each attribute is filled in.
         */
        public boolean doValidation()
        {
            Object val;
            for (Iterator i = attrs.iterator(); i.hasNext();)
            {
                val = ((Attribute) i.next()).value;
                // A value whose toString is judged empty by IdeUtils.isEmpty fails just as null
                // does.
                if (val == null || IdeUtils.isEmpty(val.toString()))
                    return false;
            }

            return true;
        }

        /**
         * Remove the attribute at the given row.
         */
        public Attribute removeRow(int row)
        {
            // Returns the removed row so that the caller can hand its key back to the combo.
            Object removed = attrs.remove(row);
            fireTableRowsDeleted(row, row);
            return (Attribute) removed;
        }

        /**
         * Add a new row.
         */
        public void addRow(String key, Object value)
        {
            // Same check as addPressed: no new row is added while any row lacks a value.
            if (!component._model.doValidation())
                return;

            attrs.add(component.new Attribute(key, value));
            // Notifies the table of the single new last row.
            fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
        }

        public void addRow()
        {
            addRow(null, null);
        }

        /**
         * Remove the given attribute.
         */
        public void remove(Attribute attr)
        {
            attrs.remove(attr);
            fireTableRowsDeleted(attrs.size(), attrs.size());
        }

        public boolean isCellEditable(int row, int col)
        {
            // The key column is always editable; the value column becomes editable only after a
            // key is picked, because its editor depends on that property's type.
            if (col == KEY)
                return true;

            Attribute attr = (Attribute) attrs.get(row);
            return attr.key != null;
        }

        public void setValueAt(Object val, int row, int col)
        {
            if (row < 0 || row >= attrs.size())
                return;

            Attribute attr = (Attribute) attrs.get(row);
            // A null key or value is stored as the empty string.
            if (val == null)
                val = "";
            boolean reset = false;
            switch (col)
            {
                case KEY:
                    // Choosing a different key returns the old name to the combo and takes the new
                    // one out; for example, changing a row from One to Two makes One selectable
                    // again and removes Two.
                    if (attr.key == null || !attr.key.equals(val))
                    {
                        reset = true;
                        if (attr.key != null)
                            component.safeAdd(attr.key);
                    }
                    attr.key = val.toString();
                    component._attrs.removeItem(attr.key);
                    component.checkAddButton();
                    break;
                case VALUE:
                    attr.value = val;
                    break;
                default:
                    break;
            }

            // After a key change the old value may not fit the new type, so it is cleared; boolean
            // properties start as Boolean.FALSE so their check box has a value to show.
            if (reset)
            {
                attr.value = null;

                if ((booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass).equals
                    (component.filter((PropertyDescriptor)
                    component._props.get(attr.key))))
                    attr.value = Boolean.FALSE;
                // Repaints the value cell; the cell named by col is updated in the next step.
                fireTableCellUpdated(row, VALUE);
            }

            fireTableCellUpdated(row, col);
        }

        public Object getValueAt(int row, int col)
        {
            Attribute attr = (Attribute) attrs.get(row);
            switch (col)
            {
                case KEY:
                    return attr.key;
                case VALUE:
                    return attr.value;
                default:
                    throw new IllegalStateException();
            }
        }
		private static Class loadClass(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
/**
 * Cached Boolean class used by setValueAt, filled through this nested class's own loadClass.
 */
static Class booleanClass;
    }

    private static class Table
        extends XTable
    {
        private final BeanComponent component;
        Table(BeanComponent component, Model model)
        {
            super(model);
            this.component = component;
        }

        public TableCellRenderer getCellRenderer(int row, int col)
        {
            // Key cells use the shared combo renderer; value cells without a key fall back to the
            // plain Object renderer, and otherwise get the renderer that matches the property's
            // wrapper type from filter.
            if (col == KEY)
                return component._renderer;

            Attribute attr = (Attribute) component._model.attrs.get(row);
            if (attr.key == null)
                return getDefaultRenderer((objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));

            PropertyDescriptor pd = (PropertyDescriptor)
                component._props.get(attr.key);
            return getDefaultRenderer(component.filter(pd));
        }

        public TableCellEditor getCellEditor(int row, int col)
        {
            // Mirrors getCellRenderer: the shared combo editor for keys, and for values an editor
            // chosen by property type, such as an Integer editor for an int property.
            if (col == KEY)
                return component._attribute;

            Attribute attr = (Attribute) component._model.attrs.get(row);
            if (attr.key == null)
                return getDefaultEditor((objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));

            PropertyDescriptor pd = (PropertyDescriptor)
                component._props.get(attr.key);
            return getDefaultEditor(component.filter(pd));
        }
		private static Class loadClass(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
static Class objectClass;
    }

/**
 * Lazily cached Class objects; each is set on first use through loadClass and reused afterwards.
 */
static Class beanComponentClass;
static Class stringClass;
static Class integerClass;
static Class booleanClass;
static Class shortClass;
static Class longClass;
static Class doubleClass;
static Class floatClass;
}
