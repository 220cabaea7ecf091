package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.awt.Component;

/**
 * Scroll pane built on AliasComponents.ScrollPane; constructors only forward their arguments
 * to super.
 */
public class XScrollPane extends AliasComponents.ScrollPane
{
    public XScrollPane ()
    {
	super ();
    }

    public XScrollPane (Component view, int vsbPolicy, int hsbPolicy)
    {
	super (view, vsbPolicy, hsbPolicy);
    }

    /**
     * LogPanel wraps its text area with this form.
     */
    public XScrollPane (Component view)
    {
	super (view);
    }
}
