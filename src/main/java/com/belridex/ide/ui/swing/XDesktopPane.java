/*
 * Desktop pane type that adds nothing to AliasComponents.DesktopPane.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XDesktopPane extends AliasComponents.DesktopPane
{
}
