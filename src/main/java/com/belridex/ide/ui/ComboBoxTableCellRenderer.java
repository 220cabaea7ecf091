/*
 * Renders a table cell as this combo box, taking the table's selection or normal colors. It shows
 * the cell value as the selected item when the value is in the list, and otherwise places it only
 * in the editor field.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XComboBox;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell in any table using a combo box.
 */
public class ComboBoxTableCellRenderer
    extends XComboBox
    implements TableCellRenderer
{
    /**
     * When false, a null cell shows the first item instead of an empty selection.
     */
    private boolean _allowNull;

    public ComboBoxTableCellRenderer(Object[] items)
    {
        this(items, true, false);
    }

    public ComboBoxTableCellRenderer(Object[] items, boolean allowNull,
        boolean editable)
    {
        super(items);
        setEditable(editable);
        _allowNull = allowNull;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col)
    {
        // The value is read again from the table at row and col, replacing the value passed in.
        value = table.getValueAt(row, col);

        if(isSelected)
        {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
        else
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        // For a null value with nulls disallowed, index 0 is shown. Otherwise, a value missing
        // from the model is placed only in the editor, and a value found in the model is also
        // selected.
        if(value == null && !_allowNull)
            setSelectedIndex(0);
        else if(
            ((DefaultComboBoxModel)getModel()).getIndexOf(value) < 0)
            getEditor().setItem(value);
        else
        {
            getEditor().setItem(value);
            setSelectedItem(value);
        }
        return this;
    }
}
