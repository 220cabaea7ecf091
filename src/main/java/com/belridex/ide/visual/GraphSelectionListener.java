package com.belridex.ide.visual;

/**
 * Listens for User Actions on the GraphComponent.
 */
public interface GraphSelectionListener
{
    /**
     * Fires off when a single node has been clicked on.
     */
    public void nodeSelected(GraphSelectionEvent evt);

    /**
     * Fires off when the user has dragged to draw a path.
     */
    public void drewSelection(GraphDrawingEvent evt);

    /**
     * Fires off when a user is trying to draw a path, and hits escape.
     */
    public void selectionCancelled();
}
