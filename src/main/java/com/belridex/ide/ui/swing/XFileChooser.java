package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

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

    public XFileChooser (String dir)
    {
	super (dir);
    }

    public XFileChooser (File dir)
    {
	super (dir);
    }

    public XFileChooser (FileSystemView view)
    {
	super (view);
    }

    public XFileChooser (File dir, FileSystemView view)
    {
	super (dir, view);
    }

    public XFileChooser (String dir, FileSystemView view)
    {
	super (dir, view);
    }
}
