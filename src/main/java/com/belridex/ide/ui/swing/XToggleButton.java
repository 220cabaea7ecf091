/*
 * Toggle button with five constructors (none, icon, icon with selection, action, text with icon),
 * each passing its arguments unchanged to AliasComponents.ToggleButton.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Action;
import javax.swing.Icon;

public class XToggleButton extends AliasComponents.ToggleButton
{
    public XToggleButton ()
    {
	super ();
    }

    public XToggleButton (Icon icon)
    {
	super (icon);
    }

    public XToggleButton (Icon icon, boolean selected)
    {
	super (icon, selected);
    }

    public XToggleButton (Action action)
    {
	super (action);
    }

    public XToggleButton (String text, Icon icon)
    {
	super (text, icon);
    }
}
