package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.awt.LayoutManager;

/**
 * Panel built on AliasComponents.Panel; constructors only forward their arguments
 * to super.
 */
public class XPanel extends AliasComponents.Panel
{
    public XPanel ()
    {
	super ();
    }

    /**
     * GridPanel and HeaderPanel pass their layout here, before any child is added.
     */
    public XPanel (LayoutManager layout)
    {
	super (layout);
    }
}
