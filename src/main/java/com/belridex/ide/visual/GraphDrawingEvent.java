package com.belridex.ide.visual;

import java.awt.Point;
import java.util.EventObject;

/**
 * Indicates a user drawing of a path between two nodes.
 */
public class GraphDrawingEvent
    extends EventObject
{
    private GraphSelection _selection;
    private Point _relTo;
    private ActorInfo _to;

    public GraphDrawingEvent(GraphComponent gc, ActorInfo from, 
			     Point relativeFrom, ActorInfo to, 
			     Point relativeTo)
    {
	// A drawing started from a plain actor is treated as a single selection.
	this(gc, new GraphSelection(from, relativeFrom, GraphSelection.SINGLE), 
	     to, relativeTo);
    }

    public GraphDrawingEvent(GraphComponent gc, GraphSelection from, 
			     ActorInfo to, Point relativeTo)
    {
	// The component is the event source; getComponent relies on this to cast back.
	super(gc);
	_selection = from;
	_to = to;
	_relTo = relativeTo;
    }

    /**
     * Returns the GraphComponent responsible for the event.
     */
    public GraphComponent getComponent()
    {
	return (GraphComponent)getSource();
    }

    /**
     * Returns the actor that originated the edge.
     */
    public ActorInfo getFrom()
    {
	// Read through the selection at call time, so it follows later changes to that selection's
	// actor.
	return _selection.getSelection();
    }

    /**
     * Returns the source node of the edge.
     */
    public Object getFromNode()
    {
	return getFrom().getActor();
    }

    /**
     * Returns the coordinates of the dragging start relative to the node.
     */
    public Point getOffsetFrom()
    {
	return _selection.getOffset();
    }

    /**
     * Returns the actor the drawing is targeting.
     */
    public ActorInfo getTo()
    {
	return _to;
    }

    /**
     * Returns the target of this event.
     */
    public Object getToNode()
    {
	// Fails with a null pointer when the drag ended on no actor.
	return getTo().getActor();
    }

    /**
     * Returns the coordinates of the dropping relative to the node dropped
     * on.
     */
    public Point getOffsetTo()
    {
	return _relTo;
    }
}
