package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 * Tree cell renderer that takes part in aliasing through AliasComponents.AliasDefaultTreeCellRenderer.
 */
public class XDefaultTreeCellRenderer extends AliasComponents.AliasDefaultTreeCellRenderer
{
}
