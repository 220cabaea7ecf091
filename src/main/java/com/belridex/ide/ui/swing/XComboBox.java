/*
 * Combo box whose constructors pass nothing, a model, an item array or an item vector straight to
 * AliasComponents.ComboBox.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.util.Vector;

import javax.swing.ComboBoxModel;

public class XComboBox extends AliasComponents.ComboBox
{
    public XComboBox ()
    {
	super ();
    }

    public XComboBox (ComboBoxModel model)
    {
	super (model);
    }

    public XComboBox (Object objs [])
    {
	super (objs);
    }

    public XComboBox (Vector vec)
    {
	super (vec);
    }
}
