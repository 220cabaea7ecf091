package com.belridex.ide.visual;

/**
 * Interface for selectable items in a GraphUI.
 */
public interface Selectable
{
    /**
     * Tracks a selected flag for an item drawn by a GraphUI.
     */
    public boolean isSelected();
    public void setSelected(boolean flag);
}
