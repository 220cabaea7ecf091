package com.belridex.ide.visual;

import java.awt.Point;
import java.util.EventObject;

/**
 * Indicates that a node has been selected.
 */
public class GraphSelectionEvent
    extends EventObject
{
    private GraphSelection _selection;

    /**
     * A click given only an actor and offset is treated as a single selection.
     */
    public GraphSelectionEvent(GraphComponent gc, ActorInfo info, Point relative)
    {
	this(gc, new GraphSelection(info, relative, GraphSelection.SINGLE));
    }

    public GraphSelectionEvent(GraphComponent gc, GraphSelection selection)
    {
	super(gc);
	_selection = selection;
    }

    /**
     * Returns the GraphComponent responsible for the selection.
     */
    public GraphComponent getComponent()
    {
	return (GraphComponent)getSource();
    }

    /**
     * Returns info about the selected node.
     */
    public GraphSelection getSelection()
    {
	return _selection;
    }

    /**
     * Returns info about the selected node.
     */
    public ActorInfo getInfo()
    {
	// Fails with a null pointer if the selection was built without an actor.
	return _selection.getSelection();
    }

    /**
     * Returns the selected node.
     */
    public Object getNode()
    {
	return getInfo().getActor();
    }

    /**
     * Returns the coordinates of the click relative to the node selected.
     */
    public Point getOffset()
    {
	return _selection.getOffset();
    }
}
