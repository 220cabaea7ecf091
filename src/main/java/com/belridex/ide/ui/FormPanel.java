package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A form of labelled rows: the label in the first column, the entry
 * component beside it. A <code>bold</code> argument shows the row's label
 * in bold, for the main settings of a form.
 */
public class FormPanel
    extends GridPanel
{
    /**
     * One glue component, moved below the newest row each time one is added.
     */
    private final Component _filler = Box.createVerticalGlue ();
    private int _row = 0;

    public FormPanel ()
    {
        // Gaps of 2 above and below and 4 left and right of every cell.
        gbc.insets = new Insets (2, 4, 2, 4);
    }

    /**
     * A form with a titled border.
     */
    public FormPanel (String title)
    {
        this ();
        setBorder (BorderFactory.createTitledBorder (title));
    }

    /**
     * A form with the given label as border title.
     */
    public FormPanel (SLabel title)
    {
        this (title.getLabel ());
    }

    /**
     * Add a row showing the given text.
     */
    public void addLabel (SLabel label, String text)
    {
        addLabel (label, text, false);
    }

    public void addLabel (SLabel label, String text, boolean bold)
    {
        addLabel (label, text, bold, null);
    }

    public void addLabel (SLabel label, String text, boolean bold, Icon icon)
    {
        addComponent (label, new XLabel (text, icon, JLabel.LEFT), bold,
            false, false);
    }

    public JCheckBox addCheckBox (SLabel label, boolean selected)
    {
        return addCheckBox (label, selected, false);
    }

    public JCheckBox addCheckBox (SLabel label, boolean selected,
        boolean bold)
    {
        JCheckBox box = new XCheckBox ();
        box.setSelected (selected);
        addComponent (label, box, bold, false, false);
        return box;
    }

    /**
     * Add a text field of the given width in columns.
     */
    public JTextField addTextField (SLabel label, String text, int columns)
    {
        JTextField field = new XTextField (text, columns);
        addComponent (label, field, false, false, false);
        return field;
    }

    /**
     * Add a combo box; a null selection leaves the first item selected.
     */
    public JComboBox addComboBox (SLabel label, String[] items,
        String selected)
    {
        return addComboBox (label, items, selected, false);
    }

    public JComboBox addComboBox (SLabel label, String[] items,
        String selected, boolean bold)
    {
        JComboBox box = new XComboBox (items);
        if (selected != null)
            box.setSelectedItem (selected);
        addComponent (label, box, bold, false, false);
        return box;
    }

    /**
     * Add a vertical group of radio buttons.
     */
    public RadioPicker addRadioPicker (SLabel label, String[] items)
    {
        return addRadioPicker (label, items, null, false, false);
    }

    public RadioPicker addRadioPicker (SLabel label, String[] items,
        String selected, boolean bold, boolean horizontal)
    {
        RadioPicker picker = new RadioPicker (horizontal, items);
        if (selected != null)
            picker.setSelectedItem (selected);
        addComponent (label, picker.getComponent (), bold, false, false);
        return picker;
    }

    /**
     * Add a row with the given component.
     *
     * @param fillX whether the component takes the row's width
     * @param fillY whether the component takes spare height
     */
    public void addComponent (SLabel label, JComponent comp, boolean bold,
        boolean fillX, boolean fillY)
    {
        addComponent (label, comp, bold, 1, fillX, fillY);
    }

    /**
     * Add a row with the given component spanning <code>columns</code>
     * grid columns.
     */
    public void addComponent (SLabel label, JComponent comp, boolean bold,
        int columns, boolean fillX, boolean fillY)
    {
        remove (_filler);

        JLabel jl = new XLabel (label.getLabel ());
        jl.setFont (jl.getFont ().deriveFont (bold ? Font.BOLD : Font.PLAIN));
        // A tooltip repeating the label would add nothing, so it is set only when the description
        // differs.
        if (label.getDesc () != null && !label.getDesc ().equals
            (label.getLabel ()))
            jl.setToolTipText (IdeUtils.wrapToolTip (label.getDesc ()));
        // gbc keeps whatever the last row set, so every field used is set again before each add.
        gbc.gridx = 0;
        gbc.gridy = _row;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        // The fill chain below has no final else, so this NONE stays for a component that fills
        // neither way.
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add (jl);

        gbc.gridx = 1;
        // The label always takes one column; columns widens only the component.
        gbc.gridwidth = columns;
        // Only the component column takes spare width; the label column keeps its preferred width.
        gbc.weightx = 1;
        // Spare height is shared by row weight: one filling row and the filler, both weight 1,
        // each get half.
        gbc.weighty = fillY ? 1 : 0;
        gbc.anchor = GridBagConstraints.WEST;
        if (fillX && fillY)
            gbc.fill = GridBagConstraints.BOTH;
        else if (fillX)
            gbc.fill = GridBagConstraints.HORIZONTAL;
        else if (fillY)
            gbc.fill = GridBagConstraints.VERTICAL;
        add (comp);

        // glue below the last row keeps the rows at the top
        _row++;
        gbc.gridx = 0;
        // The filler takes the next row's slot, which the next added row frees by removing it
        // first.
        gbc.gridy = _row;
        gbc.gridwidth = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.NONE;
        add (_filler);
    }
}
