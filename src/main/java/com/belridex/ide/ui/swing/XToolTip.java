/*
 * Tool tip type that adds nothing to AliasComponents.ToolTip.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XToolTip extends AliasComponents.ToolTip
{
}
