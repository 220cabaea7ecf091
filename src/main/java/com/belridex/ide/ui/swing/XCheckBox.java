/*
 * Check box that adds no fields or methods of its own; each of its seven constructors passes its
 * arguments unchanged to the matching AliasComponents.CheckBox constructor.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Action;
import javax.swing.Icon;

public class XCheckBox extends AliasComponents.CheckBox
{
    public XCheckBox ()
    {
	super ();
    }

    public XCheckBox (String text)
    {
	super (text);
    }

    public XCheckBox (Icon icon)
    {
	super (icon);
    }

    public XCheckBox (String text, boolean selected)
    {
	super (text, selected);
    }

    public XCheckBox (Icon icon, boolean selected)
    {
	super (icon, selected);
    }

    public XCheckBox (Action action)
    {
	super (action);
    }

    public XCheckBox (String text, Icon icon)
    {
	super (text, icon);
    }
}
