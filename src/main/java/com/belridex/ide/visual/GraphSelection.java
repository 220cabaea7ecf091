package com.belridex.ide.visual;

import java.awt.Point;

/**
 * Contains information about user selections in a graph.
 */
public class GraphSelection
{
    /**
     * These are not final, so any code can reassign the type values.
     */
    public static int SINGLE = 1;
    public static int DOUBLE = 2;
    public static int POPUP = 3;

    private ActorInfo _selection;
    private Point _orig;
    private Point _offset;
    private int _type;

    public GraphSelection(ActorInfo selection, Point offset, int type)
    {
	_selection = selection;
	// Copies the location at selection time so it stays as it was while the actor is dragged.
	_orig = new Point(selection);
	// Kept by reference, not copied.
	_offset = offset;
	_type = type;
    }

    /**
     * Returns the currently selected ActorInfo.
     */
    public ActorInfo getSelection()
    {
	return _selection;
    }

    /**
     * Returns the original location of the node when it was selected.
     * Useful for undo purposes.
     */
    public Point getOrigLocation()
    {
	return _orig;
    }

    /**
     * Returns the rectangular offset from the top left of the selected node
     * to the point where the user selected it.
     */
    public Point getOffset()
    {
	return _offset;
    }

    /**
     * Returns the type of the selection.
     * @see #SINGLE
     * @see #DOUBLE
     * @see #POPUP
     */
    public int getType()
    {
	return _type;
    }
}
