package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Text area built on AliasComponents.TextArea; constructors only forward their arguments
 * to super.
 */
public class XTextArea extends AliasComponents.TextArea
{
    /**
     * LogPanel uses this empty form and fills it only by appending.
     */
    public XTextArea ()
    {
	super ();
    }

    public XTextArea (String text)
    {
	super (text);
    }

    public XTextArea (int rows, int columns)
    {
	super (rows, columns);
    }

    public XTextArea (String text, int rows, int columns)
    {
	super (text, rows, columns);
    }
}
