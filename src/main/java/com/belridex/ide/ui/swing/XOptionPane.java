package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.Icon;

/**
 * Option pane built on AliasComponents.OptionPane; constructors only forward their arguments
 * to super.
 */
public class XOptionPane extends AliasComponents.OptionPane
{
    public XOptionPane (Object message)
    {
	super (message);
    }

    public XOptionPane (Object message, int messageType, int optionType)
    {
	super (message, messageType, optionType);
    }

    public XOptionPane (Object message, int messageType, int optionType, Icon icon)
    {
	super (message, messageType, optionType, icon);
    }

    public XOptionPane (Object message, int messageType, int optionType, Icon icon, Object [] options, Object initialValue)
    {
	super (message, messageType, optionType, icon, options, initialValue);
    }
}
