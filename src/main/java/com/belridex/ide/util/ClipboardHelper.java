/*
 * Keeps a collection of windows and internal frames and sends cut, copy and paste to the text
 * component that has focus in one of them. Each action calls getTextComponent, which takes the
 * first tracked container found to report a focus owner; if there is none, or that owner is not a
 * JTextComponent, the action does nothing. All public methods synchronize on this object.
 */
package com.belridex.ide.util;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JInternalFrame;
import javax.swing.text.JTextComponent;

import serp.util.ReferenceCollection;

/**
 * Clipboard helper that keeps track of windows and internal frames, finds
 * the focused text component among them and performs cut, copy and paste
 * on it.
 */
public class ClipboardHelper
{
    /**
     * Should hold only Window and JInternalFrame objects, because getSelectedComponent casts every
     * entry that is not an internal frame to Window.
     */
    private Collection _windows = new ReferenceCollection 
        (2, new HashSet ());

    public synchronized void add (Window windowToAddTo)
    {
        _windows.add (windowToAddTo);
    }

    public synchronized void add (final JInternalFrame frameToAddTo)
    {
        _windows.add (frameToAddTo);
    }

    public synchronized void forget (Window removeMe)
    {
        _windows.remove (removeMe);
    }
    
    public synchronized void cut ( )
    {
        JTextComponent comp = getTextComponent ( );
        if (comp == null)
            return;
        comp.cut ();
    }

    public synchronized void paste ( )
    {
        JTextComponent comp = getTextComponent ( );
        if (comp == null)
            return;
        comp.paste ();
    }

    public synchronized void copy ( )
    {
        JTextComponent comp = getTextComponent ();
        if (comp == null)
            return;
        comp.copy ();
    }

    private JTextComponent getTextComponent ()
    {
        Component comp = getSelectedComponent ();
        if (comp == null)
            return null;
        // The search stops at the first focus owner it finds, so a focused non-text component
        // there yields null even when another container holds a focused text field.
        return (comp instanceof JTextComponent) ? (JTextComponent) comp : null;
    }

    private Component getSelectedComponent ()
    {
        for (Iterator iter = _windows.iterator ();iter.hasNext ();)
        {
            Object next = iter.next ();
            Component comp;
            if (next instanceof JInternalFrame)
                comp = ((JInternalFrame) next).getFocusOwner ();
            else comp = ((Window) next).getFocusOwner ();
                
            if (comp != null)
                return comp;
        }
        return null; 
    }
}
