package com.belridex.ide.util;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JComponent;

/**
 * Helps start a drag operation when the user presses and drags
 * on a component.
 */
public class DragSourceGestureAdapter
    implements DragSourceListener, DragGestureListener
{

    /**
     * Installs this object on the given component, listening for
     * press and drag gestures.
     */
    public void install(JComponent comp)
    {
	// The recognizer is not kept here, so it cannot be removed through this class.
	DragSource source = DragSource.getDefaultDragSource();
	source.createDefaultDragGestureRecognizer
	    (comp, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    /**
     * Starts the drag operation.
     */
    public void start(DragGestureEvent dge, Transferable trans)
    {
	// Always shows the copy cursor, whatever the gesture's action; this object receives the source
	// events.
	dge.startDrag(DragSource.DefaultCopyDrop, trans, this);
    }

    /**
     * Subclasses usually call start from here with the data to drag.
     */
    public void dragGestureRecognized(DragGestureEvent dge)
    {
	// override me
    }

    public void dragDropEnd(DragSourceDropEvent dsde)
    {
	// override me
    }

    public void dragEnter(DragSourceDragEvent dsde)
    {
	// override me
    }

    public void dragExit(DragSourceEvent dse)
    {
	// override me
    }

    public void dragOver(DragSourceDragEvent dsde)
    {
	// override me
    }

    public void dropActionChanged(DragSourceDragEvent dsde)
    {
	// override me
    }
}
