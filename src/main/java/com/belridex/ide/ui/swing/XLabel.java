package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Icon;

/**
 * Label built on AliasComponents.Label; constructors only forward their arguments
 * to super.
 */
public class XLabel extends AliasComponents.Label
{
    public XLabel ()
    {
	super ();
    }

    /**
     * HeaderPanel builds its title label with this form, passing JLabel.LEFT as align.
     */
    public XLabel (String text, Icon icon, int align)
    {
	super (text, icon, align);
    }

    public XLabel (String text, int align)
    {
	super (text, align);
    }

    /**
     * HeaderPanel passes a subtitle here that may be null.
     */
    public XLabel (String text)
    {
	super (text);
    }

    public XLabel (Icon icon)
    {
	super (icon);
    }
}
