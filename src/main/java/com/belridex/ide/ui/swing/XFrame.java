package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Frame built on AliasComponents.AliasFrame; constructors only forward their arguments
 * to super.
 */
public class XFrame extends AliasComponents.AliasFrame
{
    public XFrame ()
    {
	super ();
    }

    public XFrame (String title)
    {
	super (title);
    }
}
