package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.table.DefaultTableModel;

import serp.util.Localizer;

/**
 * A one-column table of strings with actions to add, remove and move
 * rows; see {@link AddRemoveTablePanel}.
 */
public class AddRemoveTable
    extends XTable
{
    private static final Localizer _loc = Localizer.forPackage
        (AddRemoveTable.class);

    private final Action _add = new AbstractAction ()
    {
        public void actionPerformed (ActionEvent ae)
        {
            addNewRow ();
        }
    };

    private final Action _remove = new AbstractAction ()
    {
        public void actionPerformed (ActionEvent ae)
        {
            removeSelectedRows ();
        }
    };

    private final Action _moveUp = new AbstractAction ()
    {
        public void actionPerformed (ActionEvent ae)
        {
            moveSelectedRow (-1);
        }
    };

    private final Action _moveDown = new AbstractAction ()
    {
        public void actionPerformed (ActionEvent ae)
        {
            moveSelectedRow (1);
        }
    };

    public AddRemoveTable ()
    {
        this (null);
    }

    /**
     * A table holding the given strings, one per row.
     */
    public AddRemoveTable (String[] data)
    {
        super (new DefaultTableModel (new Object[]{ "" }, 0));
        // No header row is shown for the single column.
        setTableHeader (null);
        _add.putValue (Action.SHORT_DESCRIPTION, IdeConstants.ADD);
        _remove.putValue (Action.SHORT_DESCRIPTION, IdeConstants.REMOVE);
        _moveUp.putValue (Action.SHORT_DESCRIPTION, _loc.get ("addremove-up"));
        _moveDown.putValue (Action.SHORT_DESCRIPTION,
            _loc.get ("addremove-down"));
        setSingleColumnData (data);
    }

    public Action getAddAction ()
    {
        return _add;
    }

    public Action getRemoveAction ()
    {
        return _remove;
    }

    public Action getMoveUpAction ()
    {
        return _moveUp;
    }

    public Action getMoveDownAction ()
    {
        return _moveDown;
    }

    /**
     * Add an empty row and start editing it. Subclasses may ask the user
     * for the value instead.
     */
    public void addNewRow ()
    {
        getDefaultModel ().addRow (new Object[]{ "" });
        int row = getRowCount () - 1;
        setRowSelectionInterval (row, row);
        // editCellAt returns false for a cell that cannot be edited; focus goes to the editor only
        // when one opened, so typing lands in the new row.
        if (editCellAt (row, 0))
            getEditorComponent ().requestFocus ();
    }

    /**
     * Remove the selected rows.
     */
    public void removeSelectedRows ()
    {
        // Editing is cancelled, not committed, since the edited row may be one being removed.
        if (isEditing ())
            getCellEditor ().cancelCellEditing ();
        int[] rows = getSelectedRows ();
        // Removes from the highest index down, since getSelectedRows is ascending and removing a
        // lower row first shifts the rest: for {1, 3}, row 3 would become 2.
        for (int i = rows.length - 1; i >= 0; i--)
            getDefaultModel ().removeRow (rows[i]);
    }

    /**
     * Move the selected row by the given offset, if it stays in the table.
     */
    private void moveSelectedRow (int offset)
    {
        int row = getSelectedRow ();
        int to = row + offset;
        // Row -1 means nothing is selected; the bounds keep the first row from moving up and the
        // last from moving down.
        if (row < 0 || to < 0 || to >= getRowCount ())
            return;
        // Unlike removal, the edit is committed so the typed value moves with its row.
        if (isEditing ())
            getCellEditor ().stopCellEditing ();
        getDefaultModel ().moveRow (row, row, to);
        // The selection follows the row, so repeated moves keep moving it.
        setRowSelectionInterval (to, to);
    }

    /**
     * Return the non-empty values of all rows, in order.
     */
    public String[] getSingleColumnData ()
    {
        List data = new ArrayList ();
        for (int i = 0; i < getRowCount (); i++)
        {
            Object val = getModel ().getValueAt (i, 0);
            // Null and blank rows, such as an added row never filled in, are skipped; values are
            // trimmed.
            if (val != null && val.toString ().trim ().length () > 0)
                data.add (val.toString ().trim ());
        }
        return (String[]) data.toArray (new String[data.size ()]);
    }

    /**
     * Replace the rows with the given values; null clears the table.
     */
    public void setSingleColumnData (String[] data)
    {
        if (isEditing ())
            getCellEditor ().cancelCellEditing ();
        getDefaultModel ().setRowCount (0);
        for (int i = 0; data != null && i < data.length; i++)
            getDefaultModel ().addRow (new Object[]{ data[i] });
    }

    /**
     * Append a row with the given value.
     */
    protected void addRow (String value)
    {
        // Unlike addNewRow, this neither selects nor edits the row.
        getDefaultModel ().addRow (new Object[]{ value });
    }

    private DefaultTableModel getDefaultModel ()
    {
        return (DefaultTableModel) getModel ();
    }
}
