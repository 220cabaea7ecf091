package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Tabbed pane built on AliasComponents.TabbedPane; constructors only forward their arguments
 * to super.
 */
public class XTabbedPane extends AliasComponents.TabbedPane
{
    public XTabbedPane ()
    {
	super ();
    }

    public XTabbedPane (int placement)
    {
	super (placement);
    }
}
