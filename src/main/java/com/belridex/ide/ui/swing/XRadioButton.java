package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Radio button built on AliasComponents.RadioButton; constructors only forward their arguments
 * to super.
 */
public class XRadioButton extends AliasComponents.RadioButton
{
    public XRadioButton ()
    {
	super ();
    }

    public XRadioButton (Icon icon)
    {
	super (icon);
    }

    public XRadioButton (Action action)
    {
	super (action);
    }

    public XRadioButton (Icon icon, boolean selected)
    {
	super (icon, selected);
    }

    public XRadioButton (String text, Icon icon)
    {
	super (text, icon);
    }

    public XRadioButton (String text)
    {
	super (text);
    }
}
