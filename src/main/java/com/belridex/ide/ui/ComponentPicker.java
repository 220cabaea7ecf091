/*
 * Declares the combo-box style operations a picker panel must supply as abstract methods: reading
 * items by index and count, getting and setting the selection, adding items, and managing item
 * listeners.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XPanel;

import java.awt.event.ItemListener;

import javax.swing.JComponent;

/**
 * Component picker.
 */
public abstract class ComponentPicker extends XPanel implements Picker
{
	public abstract int getItemCount ();

	public abstract Object getItemAt (int index);

	public abstract Object getSelectedItem ();

	public abstract void setSelectedItem (Object o);

	public abstract void addItem (Object o);

	public abstract void addItemListener (ItemListener lsnr);

	public abstract void removeItemListener (ItemListener lsnr);

	public abstract JComponent getComponent ();

	public abstract Object[] getSelectedObjects ();
}
