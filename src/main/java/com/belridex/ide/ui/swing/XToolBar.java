package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Tool bar built on AliasComponents.ToolBar; constructors only forward their arguments
 * to super.
 */
public class XToolBar extends AliasComponents.ToolBar
{
    public XToolBar ()
    {
	super ();
    }

    public XToolBar (int orientation)
    {
	super (orientation);
    }

    public XToolBar (String name)
    {
	super (name);
    }
}
