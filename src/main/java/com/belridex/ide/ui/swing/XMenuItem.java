package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Menu item built on AliasComponents.MenuItem; constructors only forward their arguments
 * to super.
 */
public class XMenuItem extends AliasComponents.MenuItem
{
    public XMenuItem (String text)
    {
	super (text);
    }
}
