package com.belridex.ide.visual;

import java.awt.event.MouseEvent;

/**
 * Provides context menus when right-clicking on a GraphComponent.
 */
public interface ContextProvider
{
    /**
     * Shows the appropriate menu.
     */
    public void handleContextClick(MouseEvent me, int x, int y,
				   GraphSelection sel);
}
