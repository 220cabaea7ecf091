package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XComboBox;

import javax.swing.JComponent;

/**
 * Picker backed by a combo box.
 *
 */
public class ComboPicker
    extends XComboBox
    implements Picker
{
    /**
     * The combo box itself is the component the picker shows.
     */
    public JComponent getComponent()
    {
        return this;
    }
}
