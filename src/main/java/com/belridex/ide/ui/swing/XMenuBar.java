package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Menu bar that takes part in aliasing through AliasComponents.MenuBar.
 */
public class XMenuBar extends AliasComponents.MenuBar
{
}
