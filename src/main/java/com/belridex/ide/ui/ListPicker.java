/*
 * Offers a flat list of objects in the tree-based picker: the model's root has the objects as its
 * only children and every other node is a leaf, and root handles are turned off so no expand
 * control shows. Items are copied into an array when the model is built, and each is displayed by
 * its toString.
 */
package com.belridex.ide.ui;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

/**
 * A TreePicker that shows a flat list of choices.
 *
 */
public class ListPicker
    extends TreePicker
{
    public ListPicker (final List obs)
    {
        this (new ListPickerModel (obs));
    }

    public ListPicker (final Object[] obs)
    {
        this (Arrays.asList (obs));
    }

    public ListPicker (final ListPickerModel model)
    {
        super (model);
        setShowsRootHandles (false);
    }

    public ListPickerModel getListPickerModel ()
    {
        return (ListPickerModel)getModel ();
    }

    public static class ListPickerModel
        extends AbstractTreePickerModel
    {
        /**
         * Snapshot of the list taken in the constructor; later changes to the source list are not
         * seen.
         */
        private final Object[] items;

        public ListPickerModel (final List obs)
        {
            items = obs.toArray ();
        }

        public final boolean isLeaf (final Object node)
        {
            // Compared by identity with getRoot, so only the root object itself has children.
            if (node == getRoot ())
                return false;
            else
                return true;
        }

        public boolean isSelectionEnabled(final Object node)
        {
            return true;
        }

        public final Object[] getChildren (final Object parent)
        {
            if (parent == getRoot ())
                return items;
            else
                return null;
        }

        public Icon getIcon (Object ob)
        {
            return null;
        }

        public String getDisplayName (final Object node)
        {
            // A null node gets a null display name instead of failing.
            return node == null ? null : node.toString ();
        }
    }

    public static void main (final String[] args)
        throws Exception
    {
        // Demo: the command-line arguments become the choices, item events are printed, and the
        // chosen objects are printed once the dialog closes, or null if showPicker returns none.
        final ListPicker picker = new ListPicker (args);
        picker.addItemListener (new ItemListener ()
            { public void itemStateChanged (final ItemEvent event) {
            System.out.println ("### item selection: " + event);
            }});
        final TreePickerDialog dialog = new TreePickerDialog (picker,
            (Frame)null,
            null, (String)null);
        final Object[] selected = dialog.showPicker ();
        System.out.println ("Selected: "
            + (selected == null ? null : Arrays.asList (selected)));
    }
}
