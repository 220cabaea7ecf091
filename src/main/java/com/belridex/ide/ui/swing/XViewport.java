/*
 * Viewport type that adds nothing to AliasComponents.Viewport.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

public class XViewport extends AliasComponents.Viewport
{
}
