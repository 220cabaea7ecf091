/*
 * Layered pane type that adds nothing to AliasComponents.LayeredPane.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XLayeredPane extends AliasComponents.LayeredPane
{
}
