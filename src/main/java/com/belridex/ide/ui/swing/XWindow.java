package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Window built on AliasComponents.Window; constructors only forward their arguments
 * to super.
 */
public class XWindow extends AliasComponents.Window
{
    public XWindow ()
    {
	super ();
    }
}
