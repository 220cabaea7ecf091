/*
 * Radio-button menu item with eight constructors covering each mix of text, icon, action and
 * initial selection; each passes its arguments unchanged to the matching
 * AliasComponents.RadioButtonMenuItem constructor, and nothing else is added.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Action;
import javax.swing.Icon;

public class XRadioButtonMenuItem extends AliasComponents.RadioButtonMenuItem
{
    public XRadioButtonMenuItem ()
    {
	    super ();
    }

    public XRadioButtonMenuItem (Icon icon)
    {
	    super (icon);
    }

    public XRadioButtonMenuItem (String text)
    {
	    super (text);
    }

    public XRadioButtonMenuItem (Action action)
    {
	    super (action);
    }

    public XRadioButtonMenuItem (String text, Icon icon)
    {
	    super (text, icon);
    }

    public XRadioButtonMenuItem (String text, boolean selected)
    {
	    super (text, selected);
    }

    public XRadioButtonMenuItem (Icon icon, boolean selected)
    {
	    super (icon, selected);
    }

    public XRadioButtonMenuItem (String text, Icon icon, boolean selected)
    {
	    super (text, icon, selected);
    }
}
