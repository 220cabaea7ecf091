package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Split pane built on AliasComponents.SplitPane; constructors only forward their arguments
 * to super.
 */
public class XSplitPane extends AliasComponents.SplitPane
{
    public XSplitPane (int orientation, boolean continuous)
    {
	super (orientation, continuous);
    }
}
