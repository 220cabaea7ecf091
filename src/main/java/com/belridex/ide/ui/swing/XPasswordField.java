package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.text.Document;

/**
 * Password field built on AliasComponents.PasswordField; constructors only forward their arguments
 * to super.
 */
public class XPasswordField extends AliasComponents.PasswordField
{
    public XPasswordField ()
    {
	super ();
    }

    public XPasswordField (String text)
    {
	super (text);
    }

    public XPasswordField (int columns)
    {
	super (columns);
    }

    public XPasswordField (String text, int columns)
    {
	super (text, columns);
    }

    public XPasswordField (Document doc, String text, int columns)
    {
	super (doc, text, columns);
    }
}
