package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.io.File;

/**
 * File chooser built on AliasComponents.FileChooser; constructors only forward their arguments
 * to super.
 */
public class XFileChooser extends AliasComponents.FileChooser
{
    public XFileChooser ()
    {
	super ();
    }

    public XFileChooser (File dir)
    {
	super (dir);
    }
}
