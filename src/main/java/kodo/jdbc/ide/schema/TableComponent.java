/*
 * Shows a schema Table's columns as an editable Swing grid with add and remove buttons, and writes
 * the edits back to the Table on request. The constructor only stores the table. The first
 * getComponent call builds the panel and copies each Column into a Col row of the inner Model.
 * Edits change only those Col rows until setValues reconciles the Table with them by column name,
 * so getComponent must run before setValues or doValidation, which both read the model. A
 * DirtyAdapter is given the model so listeners can follow unsaved edits.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.NumberValue;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.ui.swing.XTableHeader;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Manages a table in the Kodo DB Schema GUI.
 */
public class TableComponent
    implements ActionListener, ListSelectionListener, Validator, Dirty {
    /**
     * Supplies the localized labels, tooltips and validation messages used throughout.
     */
    private static final Localizer _loc = Localizer.forPackage
        (TableComponent.class);

    /**
     * The schema table being edited; only setValues changes it.
     */
    private Table _table;
    private DirtyAdapter _dirty;
    /**
     * Null until getComponent first calls init, which also sets _data, the buttons and _model.
     */
    private JPanel _panel;
    private JTable _data;
	private JButton _add;
	private JButton _remove;
	/**
	 * Holds the grid rows; package-visible so the anonymous header class and the Model can reach
	 * it.
	 */
	Model _model;

	/**
	 * Cached combo choices for the type column, built once by getAllTypeValues and shared by every
	 * instance.
	 */
	private static NumberValue[] _types;
	
	/**
	 * Grid column indices; Model, tooltipText and the editor setup in init all switch on these, so
	 * they must stay 0 to 7 to match getColumnCount.
	 */
	private static final int NAME = 0;
    private static final int TYPE = 1;
    private static final int TYPENAME = 2;
    private static final int SIZE = 3;
    private static final int DECIMAL = 4;
    private static final int NULL = 5;
    private static final int DEFAULT = 6;
	private static final int PK = 7;

    /**
     * Each SLabel gives header text through getLabel and a header tooltip through getDesc.
     */
    private static final SLabel NAME_LABEL = SLabel.get(_loc, "table-name");
    private static final SLabel TYPE_LABEL = SLabel.get(_loc, "table-type");
    private static final SLabel TYPENAME_LABEL = SLabel.get(_loc,
        "table-typename");
    private static final SLabel SIZE_LABEL = SLabel.get(_loc, "table-size");
    private static final SLabel DECIMAL_LABEL = SLabel.get(_loc,
        "table-decimal");
    private static final SLabel NULL_LABEL = SLabel.get(_loc, "table-null");
    private static final SLabel DEFAULT_LABEL = SLabel.get(_loc,
        "table-default");
	private static final SLabel PK_LABEL = SLabel.get(_loc, "table-pk");

	/**
	 * Construct a component for the given table.
	 */
	public TableComponent(Table table) {
		_table = table;
        // Nothing is built here; the panel waits for the first getComponent call.
        _dirty = new DirtyAdapter(this);
	}

	/**
	 * Build the GUI panel.
	 */
	private void init() {
		// Lays out the table name in row 0, the scroll pane below it spanning two grid columns,
		// and the buttons stacked in the column to its right.
		_panel = new XPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(13, 15, 13, 15);
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;

		JLabel label = new XLabel(_loc.get("table-label"));
		label.setFont(FontFactory.inputLabelPlain());
		_panel.add(label, gbc);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JLabel label2 = new XLabel(_table.getName());
		label.setLabelFor(label2);
		label2.setFont(FontFactory.inputLabelBold());
		_panel.add(label2, gbc);

		gbc.insets = new Insets(3, 10, 3, 10);
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy += gbc.gridheight;
		// The scroll pane spans rows 1 to 4, so the two one-row buttons placed beside it in rows 1
		// and 2 stay at its top.
		gbc.gridheight = 4;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		_model = initializeModel();
		_data = new XTable(_model);
        _data.setTableHeader(new XTableHeader(_data.getColumnModel()) {
            public String getToolTipText(MouseEvent me) {
                int col = columnAtPoint(me.getPoint());
                // columnAtPoint gives -1 when the mouse is past the last header, which falls back
                // to the default tooltip.
                if (col < 0 || col > _model.getColumnCount())
                    return super.getToolTipText(me);
                return tooltipText(col);
            }
        });
		// The type column is edited through a combo of every type value, and the picker is used
		// directly as the combo editor.
		_data.getColumnModel().getColumn(TYPE).setCellEditor
			(new DefaultCellEditor((JComboBox) new NumberValueBox
				(getAllTypeValues(), 2, NumberValueBox.COMBO).getPicker()));
		_data.setFont(FontFactory.plain());
		_data.getTableHeader().setFont(FontFactory.bold());
		// The Model does not declare column classes, so the NULL and PK columns are given Boolean
		// renderers and editors here to show their Boolean values as checkboxes.
		_data.getColumnModel().getColumn(NULL).setCellRenderer
			(_data.getDefaultRenderer(Boolean.class));
		_data.getColumnModel().getColumn(NULL).setCellEditor
			(_data.getDefaultEditor(Boolean.class));
        _data.getColumnModel().getColumn(PK).setCellRenderer
            (_data.getDefaultRenderer(Boolean.class));
        _data.getColumnModel().getColumn(PK).setCellEditor
            (_data.getDefaultEditor(Boolean.class));
		// Selection changes enable or disable the remove button through valueChanged.
		_data.getSelectionModel().addListSelectionListener(this);

		IdeUtils.setTableScroll(_data, 5);
		JScrollPane scroll = new XScrollPane(_data,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		_panel.add(scroll, gbc);

		// add the add/remove buttons
		gbc.gridx += gbc.gridwidth;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// Both buttons share this listener; actionPerformed tells them apart by event source.
		_add = new XButton(IdeConstants.ADD);
		_add.addActionListener(this);
		_panel.add(_add, gbc);

		gbc.gridy++;
		_remove = new XButton(IdeConstants.REMOVE);
		_remove.addActionListener(this);
		_panel.add(_remove, gbc);

        _dirty.manage(_model);
	}

    /**
     * Header tooltip text for a grid column index; any index outside 0 to 7 throws
     * IllegalStateException.
     */
    final String tooltipText(int col) {
        switch (col) {
            case NAME: return NAME_LABEL.getDesc();
            case TYPE: return TYPE_LABEL.getDesc();
            case TYPENAME: return TYPENAME_LABEL.getDesc();
            case SIZE: return SIZE_LABEL.getDesc();
            case DECIMAL: return DECIMAL_LABEL.getDesc();
            case NULL: return NULL_LABEL.getDesc();
            case DEFAULT: return DEFAULT_LABEL.getDesc();
            case PK: return PK_LABEL.getDesc();
        }
        throw new IllegalStateException();
    }
    
    /**
     * Build a model for this table.
     */
    private Model initializeModel() {
    	Model model = new Model();

		// Copies each Column's attributes into a new Col; the pk flag is set only when the table
		// has a key that contains that column.
		Column[] cols = _table.getColumns();
		PrimaryKey pk = _table.getPrimaryKey();
		Col col;
		for (int i = 0; i < cols.length; i++) {
			col = new Col();
			col.name = cols[i].getName();
			col.type = cols[i].getType();
			col.typeName = cols[i].getTypeName();
			col.size = cols[i].getSize();
			col.decimals = cols[i].getDecimalDigits();
			col.defaultValue = cols[i].getDefault();
			col.notNull = cols[i].isNotNull();
            if (pk != null && pk.containsColumn(cols[i]))
            	col.pk = true;
			model.addRow(col);
		}
        return model;
    }

	/**
	 * Set the table values in accordance with the GUI.
	 */
	public void setValues() {
        Column[] cols = _table.getColumns();
        // Maps each existing column name to its Column; rows that match by name take their entry
        // out, and whatever is left afterwards is deleted. A second row with an already matched
        // name finds no entry and goes to addColumn.
        Map toDel = new HashMap();
		for (int i = 0; i < cols.length; i++)
            toDel.put(cols[i].getName(), cols[i]);

		// set all values
		Col[] newCols = _model.getCols();
        PrimaryKey pk = _table.getPrimaryKey();
        boolean providedPk = false;
		for (int i = 0; i < newCols.length; i++) {
			Column col = (Column) toDel.remove(newCols[i].name);
			if (col == null)
                col = _table.addColumn(newCols[i].name);
			// Each attribute is set only when it differs, so unchanged columns receive no setter
			// calls.
			if (col.getType() != newCols[i].type)
                col.setType(newCols[i].type);
			// A null type name and an empty grid entry count as equal; an empty entry clears an
			// existing name, and a non-empty one replaces it only when the text differs.
			if (col.getTypeName() == null) {
                if (!IdeUtils.isEmpty(newCols[i].typeName))
                    col.setTypeName(newCols[i].typeName);
            } else if (IdeUtils.isEmpty(newCols[i].typeName))
				col.setTypeName(null);
			else if (!col.getTypeName().equals(newCols[i].typeName))
				col.setTypeName(newCols[i].typeName);
			if (col.getSize() != newCols[i].size)
				col.setSize(newCols[i].size);
			if (col.getDecimalDigits() != newCols[i].decimals)
				col.setDecimalDigits(newCols[i].decimals);
			// Same null-versus-empty rule as the type name, applied to the default value.
			if (col.getDefault() == null) {
                if (!IdeUtils.isEmpty(newCols[i].defaultValue))
                    col.setDefault(newCols[i].defaultValue);
            } else if (IdeUtils.isEmpty(newCols[i].defaultValue))
				col.setDefault(null);
			else if (!col.getDefault().equals(newCols[i].defaultValue))
				col.setDefault(newCols[i].defaultValue);
			if (col.isNotNull() != newCols[i].notNull)
				col.setNotNull(newCols[i].notNull);
            // A checked column joins the key; an unchecked one leaves it.
            if (newCols[i].pk) {
                // Records that at least one row is checked; if none is, the whole key is removed
                // after the loop.
                providedPk = true;
                // The key is created only when the first checked row is found.
                if (pk == null)
                    pk = _table.addPrimaryKey();
                if (!pk.containsColumn(col))
                    pk.addColumn(col);
            } else if (pk != null && pk.containsColumn(col))
                pk.removeColumn(col);
		}

        // delete columns not specified
        if (!providedPk && pk != null)
            _table.removePrimaryKey();
        // Columns left in toDel have no grid row with their name. For example, table columns A, B,
        // C and grid rows A, D delete B and C and add D. Each one is dropped from the key before
        // it is removed from the table.
        for (Iterator i = toDel.values().iterator(); i.hasNext();) {
            Column col = (Column) i.next();
            if (pk != null && pk.containsColumn(col))
                pk.removeColumn(col);
            _table.removeColumn(col);
        }
	}

    /**
     * The dirty methods delegate to the adapter created in the constructor.
     */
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

	/**
	 * Rewraps a row error as a table-level ValidationException tied to the grid, keeping the row
	 * error as the cause.
	 */
	public void doValidation() {
		try {
			_model.doValidation();
        } catch (ValidationException ve) {
            throw new ValidationException(_loc.get("table-validation"),
                _data, ve);
        }
	}

	/**
	 * The panel is built on the first call; later calls return the same panel.
	 */
	public JComponent getComponent() {
		if (_panel == null)
			init();
		return _panel;
	}

    ///////////////////////////////
    // ActionListener Interface
    ///////////////////////////////

    /**
     * Handle button presses.
     */
    public void actionPerformed(ActionEvent ae) {
        // Buttons are matched by identity, so any other source is ignored.
        Object src = ae.getSource();
		if (_add == src)
			addPressed();
		else if (_remove == src)
			removePressed();
    }

	/**
	 * Handle add button presses.
	 */
	private void addPressed() {
        // A new row is refused while any row fails validation, and the error is swallowed without
        // a message. The first press adds an unnamed row, and a second press before it is named
        // does nothing.
        try {
            _model.doValidation();
        } catch (ValidationException ve) {
            return;
        }
		_model.addRow();
	}

	/**
	 * Handle remove button presses.
	 */
	private void removePressed() {
		// The anchor index is -1 when no row is selected, so nothing is removed then.
		int row = _data.getSelectionModel().getAnchorSelectionIndex();
		if (row < 0)
			return;
		_model.removeRow(row);
	}

	/**
	 * Handle cell selection change.
	 */
	public void valueChanged(ListSelectionEvent lse) {
		int row = _data.getSelectionModel().getAnchorSelectionIndex();
		// Keeps remove enabled only while a row is selected.
		_remove.setEnabled(row >= 0);
	}

	/////////////////////////
	// Type Helpers
	/////////////////////////

	/**
	 * Return a value for the given type.
	 */
	private static NumberValue getTypeValue(int type) {
		// Pairs a java.sql.Types code with the display name TypesHelper gives it.
		return new NumberValue(TypesHelper.getType(type), type);
	}

	/**
	 * Return an array of all type values.
	 */
	private static NumberValue[] getAllTypeValues() {
		// Built on first call and then reused.
		if (_types == null) {
			int[] types = TypesHelper.getTypes();
			NumberValue[] values = new NumberValue[types.length];
			for (int i = 0; i < types.length; i++)
				values[i] = getTypeValue(types[i]);
			_types = values;
		}
		return _types;
	}

	/**
	 * The number in the given text, or the given old value if the text is no number.
	 */
	private static int parseInt(String text, int old) {
		// For example, "12" gives 12 and "abc" gives old.
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
			return old;
		}
	}

	///////////////////////////////////
	// Internal Classes
	///////////////////////////////////

	private class Col {
		/**
		 * Holds one grid row; a new row starts with type NUMERIC, size and decimals 0, and every
		 * flag false.
		 */
		String name;
		int type = Types.NUMERIC;
		String typeName;
		int size;
		int decimals;
		String defaultValue;
		boolean notNull;
		boolean pk;
	}

	class Model extends AbstractTableModel
		implements Validator {

		/**
		 * Col rows in grid order; each access to the list is synchronized on it.
		 */
		private List _cols;

		private Model() {
			_cols = new LinkedList();
		}

		public int getColumnCount() {
			// Must equal the number of column indices, NAME through PK.
			return 8;
		}

		public String getColumnName(int col) {
			switch (col) {
				case NAME:
					return NAME_LABEL.getLabel();
				case TYPE:
					return TYPE_LABEL.getLabel();
				case TYPENAME:
					return TYPENAME_LABEL.getLabel();
				case SIZE:
					return SIZE_LABEL.getLabel();
				case DECIMAL:
					return DECIMAL_LABEL.getLabel();
				case NULL:
					return NULL_LABEL.getLabel();
                case DEFAULT:
                    return DEFAULT_LABEL.getLabel();
				case PK:
					return PK_LABEL.getLabel();
			}
			throw new IllegalArgumentException();
		}

		public int getRowCount() {
			return _cols.size();
		}

		public void doValidation() {
			Col col;
            // One-based row number for messages, so a failure on the third row reports "3".
            int index = 1;
			for (Iterator i = _cols.iterator(); i.hasNext(); index++) {
				col = (Col) i.next();
				if (IdeUtils.isEmpty(col.name)) {
                	throw new ValidationException(_loc.get
                        ("table-validation-name", index + ""), _data);
                }
				// A row of type OTHER needs a type name, which matches isCellEditable allowing the
				// type name to be edited only for OTHER.
				if (col.type == Types.OTHER && IdeUtils.isEmpty(col.typeName))
                    throw new ValidationException(_loc.get
                        ("table-validation-type"), _data);
			}
		}

		/**
		  * Return the columns in the model.
		  */
		public Col[] getCols() {
			// Returns a snapshot array; later list changes do not affect it, but the Col objects
			// themselves are shared with the grid.
			synchronized (_cols) {
				return (Col[]) _cols.toArray(
					new Col[_cols.size()]);
			}
		}

		public void removeRow(int row) {
			synchronized (_cols) {
				_cols.remove(row);
			}
			// Listeners are notified after the lock is released.
			fireTableRowsDeleted(row, row);
		}

		public void addRow() {
			addRow(new Col());
		}

		public void addRow(Col col) {
			int size;
			synchronized (_cols) {
				_cols.add(col);
				size = _cols.size();
			}
			// Rows are always appended, so with three rows the new one is inserted at index 3.
			fireTableRowsInserted(size - 1, size - 1);
		}

		public boolean isCellEditable(int row, int col) {
            // Every column except the type name is always editable. A type name entered earlier
            // stays stored after the type changes, and setValues still writes it.
            if (col != TYPENAME)
                return true;

            synchronized (_cols) {
                Col ccol = (Col) _cols.get(row);
                return ccol.type == Types.OTHER;
            }
        }

		public void setValueAt(Object val, int row, int col) {
			synchronized (_cols) {
				// Values arrive as Strings from text editors, a NumberValue from the type combo
				// and Booleans from checkboxes.
				Col column = (Col) _cols.get(row);
				switch (col) {
					case NAME:
						column.name = (String) val;
						break;
					case TYPE:
						// The combo's NumberValue carries the java.sql.Types code.
						column.type = ((NumberValue) val).intValue();
						break;
					case TYPENAME:
						column.typeName = (String) val;
						break;
					// Empty input is stored as 0; any other non-numeric text keeps the old value.
					case SIZE:
						if (IdeUtils.isEmpty((String) val))
							column.size = 0;
						else
							column.size = parseInt((String) val, column.size);
						break;
					case DECIMAL:
						if (IdeUtils.isEmpty((String) val))
							column.decimals = 0;
						else
							column.decimals = parseInt((String) val, column.decimals);
						break;
					case NULL:
						column.notNull = ((Boolean) val).booleanValue();
						break;
                    case DEFAULT:
                        // An empty default is stored as null, so setValues clears the Column's
                        // default.
                        if (IdeUtils.isEmpty((String) val))
                            column.defaultValue = null;
                        else
                            column.defaultValue = (String) val;
                        break;
					case PK:
						column.pk = ((Boolean) val).booleanValue();
						break;
					default:
						throw new IllegalArgumentException();
				}
			}
			fireTableCellUpdated(row, col);
		}

		/**
		 * The row is fetched under the lock, and its value is read outside it. The type cell gets
		 * a fresh NumberValue on each call, and size and decimals come back as Integers.
		 */
		public Object getValueAt(int row, int col) {
			Col column;
			synchronized (_cols) {
				column = (Col) _cols.get(row);
			}
			switch (col) {
				case NAME:
					return column.name;
				case TYPE:
					return getTypeValue(column.type);
				case TYPENAME:
					return column.typeName;
				case SIZE:
					return new Integer(column.size);
				case DECIMAL:
					return new Integer(column.decimals);
				case NULL:
					return new Boolean(column.notNull);
                case DEFAULT:
                    return column.defaultValue;
				case PK:
					return new Boolean(column.pk);
				default:
					throw new IllegalStateException();
			}
		}
	}
}
