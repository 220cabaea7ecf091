/*
 * Checkable menu item with seven constructors, covering text, icon, action and initial selection;
 * each passes its arguments unchanged to the same-shaped AliasComponents.CheckBoxMenuItem
 * constructor, and the class adds nothing else.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Action;
import javax.swing.Icon;

public class XCheckBoxMenuItem extends AliasComponents.CheckBoxMenuItem
{
    public XCheckBoxMenuItem ()
    {
	super ();
    }

    public XCheckBoxMenuItem (Icon icon)
    {
	super (icon);
    }

    public XCheckBoxMenuItem (String text)
    {
	super (text);
    }

    public XCheckBoxMenuItem (Action action)
    {
	super (action);
    }

    public XCheckBoxMenuItem (String text, Icon icon)
    {
	super (text, icon);
    }

    public XCheckBoxMenuItem (String text, boolean selected)
    {
	super (text, selected);
    }

    public XCheckBoxMenuItem (String text, Icon icon, boolean selected)
    {
	super (text, icon, selected);
    }
}
