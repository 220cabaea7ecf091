package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.awt.Component;

/**
 * Split pane built on AliasComponents.SplitPane; constructors only forward their arguments
 * to super.
 */
public class XSplitPane extends AliasComponents.SplitPane
{
    public XSplitPane ()
    {
	super ();
    }

    public XSplitPane (int orientation)
    {
	super (orientation);
    }

    public XSplitPane (int orientation, boolean continuous)
    {
	super (orientation, continuous);
    }

    public XSplitPane (int orientation, Component left, Component right)
    {
	super (orientation, left, right);
    }

    public XSplitPane (int orientation, boolean continuous, Component left, Component right)
    {
	super (orientation, continuous, left, right);
    }
}
