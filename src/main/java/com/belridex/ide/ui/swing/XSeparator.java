/*
 * Separator that forwards a default or an explicit orientation to AliasComponents.Separator.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XSeparator extends AliasComponents.Separator
{
    public XSeparator ()
    {
	super ();
    }

    public XSeparator (int orientation)
    {
	super (orientation);
    }
}
