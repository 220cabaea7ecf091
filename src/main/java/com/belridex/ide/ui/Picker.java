package com.belridex.ide.ui;

import java.awt.ItemSelectable;

import javax.swing.JComponent;

/**
 * Interface describing common methods for implementing a single or multiple
 * choice selector.
 */
public interface Picker
    extends ItemSelectable
{
    /**
     * @return the widget where the user can select a value.
     */
    public JComponent getComponent();

    /**
     * Add a choice to the selection box.
     */
    public void addItem(Object o);

    /**
     * Set the currently selected item; can be used to set defaults.
     */
    public void setSelectedItem(Object o);

    /**
     * @return The number of items in the selection box.
     */
    public int getItemCount();

    /**
     * @return The currently selected item.
     */
    public Object getSelectedItem();

    /**
     * @return The item at the given index.
     */
    public Object getItemAt(int index);
}
