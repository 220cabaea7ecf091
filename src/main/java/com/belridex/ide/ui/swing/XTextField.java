package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Text field built on AliasComponents.TextField; constructors only forward their arguments
 * to super.
 */
public class XTextField extends AliasComponents.TextField
{
    public XTextField ()
    {
	super ();
    }

    public XTextField (String text)
    {
	super (text);
    }

    public XTextField (int columns)
    {
	super (columns);
    }

    public XTextField (String text, int columns)
    {
	super (text, columns);
    }
}
