package com.belridex.ide.ui.treetable;

import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.ui.swing.XTree;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the visible nodes of a tree. The column of
 * class TreeTableModel.class paints the tree; a click left of a node, or
 * a double click on it, expands or collapses it.
 */
public class JTreeTable
    extends XTable
{
    /**
     * The tree, which also renders the tree column.
     */
    protected JTree tree;

    public JTreeTable (TreeTableModel model)
    {
        // The tree must exist before the model is set, because the adapter's constructor registers
        // with the tree and the table asks the adapter for its row count, which comes from the
        // tree.
        tree = new TreeRenderer (model);
        super.setModel (new ModelAdapter (model));
        // The tree paints every column whose class is TreeTableModel.class.
        setDefaultRenderer (TreeTableModel.class, (TableCellRenderer) tree);
        // Tree rows must stay as high as table rows, or the slice that TreeRenderer.paint shifts
        // into each cell will not match that row.
        tree.setRowHeight (getRowHeight ());
        getSelectionModel ().addListSelectionListener
            (new ListSelectionListener ()
        {
            public void valueChanged (ListSelectionEvent e)
            {
                // The tree paints its own selection highlight, so its selected rows must follow
                // the table's.
                tree.setSelectionRows (getSelectedRows ());
            }
        });
    }

    public void setRowHeight (int height)
    {
        super.setRowHeight (height);
        // The superclass constructor can call this before the tree field is assigned.
        if (tree != null)
            tree.setRowHeight (height);
    }

    protected void processMouseEvent (MouseEvent e)
    {
        int row = rowAtPoint (e.getPoint ());
        int col = columnAtPoint (e.getPoint ());
        if (e.getID () == MouseEvent.MOUSE_PRESSED && row >= 0 && col >= 0
            && getColumnClass (col) == TreeTableModel.class)
        {
            TreePath path = tree.getPathForRow (row);
            Rectangle node = tree.getPathBounds (path);
            // Node bounds are relative to the tree, and the tree starts at the left edge of the
            // cell, so the click is made relative to that cell.
            int x = e.getX () - getCellRect (row, col, true).x;
            // A click in the indent or on the handle left of the node, or a double click anywhere
            // in the cell, toggles the node. Node is null when the row has no path.
            if (node != null && (x < node.x || e.getClickCount () == 2))
            {
                if (tree.isExpanded (path))
                    tree.collapsePath (path);
                else
                    tree.expandPath (path);
            }
        }
        // The event is still passed on, so selection and editing still happen after a toggle.
        super.processMouseEvent (e);
    }

    /**
     * Paints the part of the tree that belongs to one row.
     */
    private class TreeRenderer
        extends XTree
        implements TableCellRenderer
    {
        private int _row = 0;

        TreeRenderer (TreeTableModel model)
        {
            super (model);
        }

        public void setBounds (int x, int y, int w, int h)
        {
            // The tree keeps the full table height at y 0, so it lays out all of its rows; paint
            // then shifts it to the row being drawn.
            super.setBounds (x, 0, w, JTreeTable.this.getHeight ());
        }

        public void paint (Graphics g)
        {
            // Shifts the tree up so that only this row's slice falls in the cell. For example, row
            // 3 at height 16 is translated by -48.
            g.translate (0, -_row * getRowHeight ());
            super.paint (g);
        }

        public Component getTableCellRendererComponent (JTable table,
            Object value, boolean selected, boolean focus, int row, int col)
        {
            setBackground (selected ? table.getSelectionBackground ()
                : table.getBackground ());
            // Read by paint, which the table calls right after this method.
            _row = row;
            return this;
        }
    }

    /**
     * Shows the tree table model's nodes, as far as expanded, as rows.
     */
    private class ModelAdapter
        extends AbstractTableModel
        implements TreeExpansionListener, TreeModelListener
    {
        private final TreeTableModel _model;

        ModelAdapter (TreeTableModel model)
        {
            _model = model;
            // Expanding or collapsing changes which nodes are rows, so the table has to hear about
            // it.
            tree.addTreeExpansionListener (this);
            model.addTreeModelListener (this);
        }

        public int getColumnCount ()
        {
            return _model.getColumnCount ();
        }

        public String getColumnName (int col)
        {
            return _model.getColumnName (col);
        }

        public Class getColumnClass (int col)
        {
            return _model.getColumnClass (col);
        }

        public int getRowCount ()
        {
            return tree.getRowCount ();
        }

        private Object nodeForRow (int row)
        {
            // Row must be below getRowCount(), or there is no path for it.
            return tree.getPathForRow (row).getLastPathComponent ();
        }

        public Object getValueAt (int row, int col)
        {
            return _model.getValueAt (nodeForRow (row), col);
        }

        public boolean isCellEditable (int row, int col)
        {
            return _model.isCellEditable (nodeForRow (row), col);
        }

        public void setValueAt (Object value, int row, int col)
        {
            _model.setValueAt (value, nodeForRow (row), col);
        }

        public void treeExpanded (TreeExpansionEvent e)
        {
            // Expanding or collapsing changes the number of rows and which node each row holds.
            fireTableDataChanged ();
        }

        public void treeCollapsed (TreeExpansionEvent e)
        {
            fireTableDataChanged ();
        }

        public void treeNodesChanged (TreeModelEvent e)
        {
            changed ();
        }

        public void treeNodesInserted (TreeModelEvent e)
        {
            changed ();
        }

        public void treeNodesRemoved (TreeModelEvent e)
        {
            changed ();
        }

        public void treeStructureChanged (TreeModelEvent e)
        {
            changed ();
        }

        /**
         * Refreshes the rows once the tree has taken in the change.
         */
        private void changed ()
        {
            // Deferred so the tree's own model listener has updated its rows before the table
            // reads them.
            SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    fireTableDataChanged ();
                }
            });
        }
    }
}
