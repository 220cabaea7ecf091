package com.belridex.ide.ui.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base tree table model holding the root and the listeners; nodes are
 * read-only unless a subclass says otherwise.
 */
public abstract class AbstractTreeTableModel
    implements TreeTableModel
{
    /**
     * Subclasses may read or replace the root; listeners are kept in listenerList for the fire
     * methods.
     */
    protected Object root;
    protected EventListenerList listenerList = new EventListenerList ();

    public AbstractTreeTableModel (Object root)
    {
        this.root = root;
    }

    public Object getRoot ()
    {
        return root;
    }

    public boolean isLeaf (Object node)
    {
        // A node counts as a leaf exactly when it has no children now, so a node that could hold
        // children but is empty shows as a leaf.
        return getChildCount (node) == 0;
    }

    public int getIndexOfChild (Object parent, Object child)
    {
        // Linear search by equals that returns the first match, or -1. getChild must not return
        // null here.
        for (int i = 0; i < getChildCount (parent); i++)
            if (getChild (parent, i).equals (child))
                return i;
        return -1;
    }

    /**
     * Edits through the tree are ignored, in keeping with the read-only default.
     */
    public void valueForPathChanged (TreePath path, Object newValue)
    {
    }

    public void addTreeModelListener (TreeModelListener l)
    {
        listenerList.add (TreeModelListener.class, l);
    }

    public void removeTreeModelListener (TreeModelListener l)
    {
        listenerList.remove (TreeModelListener.class, l);
    }

    public Class getColumnClass (int column)
    {
        return Object.class;
    }

    public boolean isCellEditable (Object node, int column)
    {
        return false;
    }

    /**
     * Does nothing; a subclass that makes cells editable must also override this.
     */
    public void setValueAt (Object value, Object node, int column)
    {
    }

    /**
     * Tells the listeners that the tree below the given path changed.
     */
    protected void fireTreeStructureChanged (Object source, Object[] path,
        int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList ();
        TreeModelEvent e = new TreeModelEvent (source, path, childIndices,
            children);
        // EventListenerList keeps class and listener pairs in one flat array. Stepping back by two
        // visits the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == TreeModelListener.class)
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged (e);
    }
}
