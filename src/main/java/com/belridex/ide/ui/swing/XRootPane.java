/*
 * Root pane type that adds nothing to AliasComponents.RootPane.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XRootPane extends AliasComponents.RootPane
{
}
