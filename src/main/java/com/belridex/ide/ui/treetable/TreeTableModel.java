package com.belridex.ide.ui.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have values in columns. A column whose
 * class is TreeTableModel.class shows the tree itself.
 */
public interface TreeTableModel
    extends TreeModel
{
    public int getColumnCount ();

    public String getColumnName (int column);

    public Class getColumnClass (int column);

    /**
     * The node is an object of this tree model, not a row index.
     */
    public Object getValueAt (Object node, int column);

    public boolean isCellEditable (Object node, int column);

    public void setValueAt (Object value, Object node, int column);
}
