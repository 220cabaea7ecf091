package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.ListModel;

/**
 * List built on AliasComponents.List; constructors only forward their arguments
 * to super.
 */
public class XList extends AliasComponents.List
{
    public XList ()
    {
	super ();
    }

    public XList (ListModel model)
    {
	super (model);
    }

    public XList (Object [] items)
    {
	super (items);
    }
}
