/*
 * Table cell renderer inheriting everything from AliasComponents.AliasDefaultTableCellRenderer
 * without change.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XDefaultTableCellRenderer extends AliasComponents.AliasDefaultTableCellRenderer
{
}
