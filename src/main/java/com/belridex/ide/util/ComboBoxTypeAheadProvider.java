/*
 * Offers the toString values of a combo box's items as sorted type-ahead candidates, and rebuilds
 * that set from the model whenever the model reports any change.
 */
package com.belridex.ide.util;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ComboBoxTypeAheadProvider
    implements TypeAheadListener.TypeAheadProvider
{
    private final JComboBox combo;
    private final SortedSet names = Collections.synchronizedSortedSet 
        (new TreeSet ());

    public ComboBoxTypeAheadProvider (JComboBox comb)
    {
        this.combo = comb;

        ComboBoxModel model = comb.getModel ();
        // Filled once before the listener is attached, so candidates exist even if the model never
        // changes.
        rebuild ();
        model.addListDataListener (new ListDataListener ()
        {
            public void contentsChanged (ListDataEvent evt)
            {
                rebuild ();
            }

            public void intervalAdded (ListDataEvent evt)
            {
                rebuild ();
            }

            public void intervalRemoved (ListDataEvent evt)
            {
                rebuild ();
            }
        });
    }

    private void rebuild ( )
    {
        synchronized (names)
        {
            // The set is rebuilt from scratch while holding its lock, so a reader holding the same
            // lock never sees it half filled; duplicate strings merge into one, and a null item
            // throws on toString.
            names.clear ();
            ComboBoxModel model = combo.getModel ();
            for (int i = 0; i < model.getSize (); i++)
                names.add (model.getElementAt (i).toString ());
        }
    }

    public SortedSet getCandidates (TypeAheadListener src)
    {
        // Returns the live synchronized set rather than a copy, so callers that iterate it should
        // hold its lock.
        return names;
    }
}
