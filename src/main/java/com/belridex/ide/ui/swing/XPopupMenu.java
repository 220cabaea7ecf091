package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Popup menu built on AliasComponents.PopupMenu; constructors only forward their arguments
 * to super.
 */
public class XPopupMenu extends AliasComponents.PopupMenu
{
    public XPopupMenu ()
    {
	super ();
    }
}
