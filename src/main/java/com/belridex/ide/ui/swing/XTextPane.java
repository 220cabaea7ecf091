package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.text.StyledDocument;

/**
 * Text pane built on AliasComponents.TextPane; constructors only forward their arguments
 * to super.
 */
public class XTextPane extends AliasComponents.TextPane
{
    public XTextPane ()
    {
	super ();
    }

    public XTextPane (StyledDocument doc)
    {
	super (doc);
    }
}
