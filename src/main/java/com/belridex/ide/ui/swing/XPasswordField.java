package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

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
}
