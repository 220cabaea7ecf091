/*
 * Text component type that adds nothing to AliasComponents.TextComponent.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XTextComponent extends AliasComponents.TextComponent
{
}
