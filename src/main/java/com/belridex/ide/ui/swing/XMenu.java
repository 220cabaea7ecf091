package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Action;

/**
 * Menu built on AliasComponents.Menu; constructors only forward their arguments
 * to super.
 */
public class XMenu extends AliasComponents.Menu
{
    public XMenu ()
    {
	super ();
    }

    public XMenu (String text)
    {
	super (text);
    }

    public XMenu (Action action)
    {
	super (action);
    }

    public XMenu (String text, boolean tearOff)
    {
	super (text, tearOff);
    }
}
