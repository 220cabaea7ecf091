package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Menu built on AliasComponents.Menu; constructors only forward their arguments
 * to super.
 */
public class XMenu extends AliasComponents.Menu
{
    public XMenu (String text)
    {
	super (text);
    }
}
