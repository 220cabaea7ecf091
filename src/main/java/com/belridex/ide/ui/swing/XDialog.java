package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Dialog built on AliasComponents.Dialog; constructors only forward their arguments
 * to super.
 */
public class XDialog extends AliasComponents.Dialog
{
    public XDialog (Frame owner)
    {
	super (owner);
    }

    public XDialog (Frame owner, boolean modal)
    {
	super (owner, modal);
    }

    public XDialog (Frame owner, String title)
    {
	super (owner, title);
    }

    /**
     * ProgressDialog calls this with modal set to false and the message as the title.
     */
    public XDialog (Frame owner, String title, boolean modal)
    {
	super (owner, title, modal);
    }

    public XDialog (Dialog owner, String title, boolean modal)
    {
	super (owner, title, modal);
    }
}
