package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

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

    public XTree (Object [] children)
    {
	super (children);
    }

    public XTree (Vector children)
    {
	super (children);
    }

    public XTree (Hashtable children)
    {
	super (children);
    }

    public XTree (TreeNode root)
    {
	super (root);
    }

    public XTree (TreeNode root, boolean asksAllowsChildren)
    {
	super (root, asksAllowsChildren);
    }

    public XTree (TreeModel model)
    {
	super (model);
    }
}
