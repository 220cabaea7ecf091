package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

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

    public XRadioButton (String text)
    {
	super (text);
    }
}
