/*
 * Lets a combo box edit table and tree cells whose current value may be missing from its list.
 * Before the editor component is handed out, an absent value is inserted at the top of the model
 * and recorded. When editing ends through cancelCellEditing or getCellEditorValue, that entry is
 * removed again.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XComboBox;

import java.awt.Component;

import javax.swing.DefaultCellEditor;

/**
 * Ensures that if value is not in the list of a combo box's values,
 * it will be added, so that it will appear if editor is used.
 */
public class RetainComboBoxEditor
    extends DefaultCellEditor
{
    private javax.swing.DefaultComboBoxModel model;
    /**
     * The value that remember inserted for the current edit, or null when nothing was inserted.
     */
    private Object toRemove;
    
    public RetainComboBoxEditor()
    {
        this(new XComboBox());
    }
    
    public RetainComboBoxEditor(javax.swing.JComboBox box)
    {
        super(box);
        
        // The cast requires the box to use a DefaultComboBoxModel, otherwise construction throws
        // ClassCastException.
        model = (javax.swing.DefaultComboBoxModel)box.getModel();
    }
    
    public javax.swing.JComboBox getComboBox()
    {
        return (javax.swing.JComboBox)super.getComponent();
    }
    
    private void forget()
    {
        if (toRemove != null)
        {
            int index = model.getIndexOf(toRemove);
            
            if (index >= 0)
            {
                if (index >= model.getSize()) {
                    ;
                }
            }
            
            model.removeElement(toRemove);
            toRemove = null;
        }
    }
    
    private void remember(Object value)
    {
        // Clears the record first, so a null value or one already in the list leaves nothing for
        // forget to remove.
        toRemove = null;
        
        if (value == null)
            return;
        
        if (model.getIndexOf(value) < 0)
        {
            model.insertElementAt(value, 0);
            toRemove = value;
        }
    }
    
    public void cancelCellEditing()
    {
        super.cancelCellEditing();
        forget();
    }
    
    public Object getCellEditorValue()
    {
        // The value is read before forget runs, so a choice of the temporary entry is still
        // returned after it leaves the list.
        Object val = super.getCellEditorValue();
        forget();
        return val;
    }
    
    public Component getTreeCellEditorComponent(javax.swing.JTree tree,
        Object value, boolean selected, boolean expanded, boolean leaf, int row)
    {
        remember(value);
        return super.getTreeCellEditorComponent(tree, value, selected,
            expanded, leaf, row);
    }
    
    public Component getTableCellEditorComponent(javax.swing.JTable table,
        Object value, boolean selected, int row, int col)
    {
        remember(value);
        return super.getTableCellEditorComponent(table, value, selected,
            row, col);
    }
}
