package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.tree.TreeModel;

/**
 * Tree built on AliasComponents.Tree; constructors only forward their arguments
 * to super.
 */
public class XTree extends AliasComponents.Tree
{
    public XTree ()
    {
	super ();
    }

    public XTree (TreeModel model)
    {
	super (model);
    }
}
