/*
 * Carries a typed Serializable value through AWT drag-and-drop, wrapped in a Data holder under a
 * custom flavor and also offered as text through the value's toString. Target, a
 * DropTargetAdapter, accepts a drop only when the wrapped type string equals its own, unwraps the
 * value and passes it to handleData. The installTypeListener variants attach such targets to a
 * text component, which replaces its text, or to a table, which sets the cell under the drop
 * point.
 */
package com.belridex.ide.util;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * This class is a {@link Transferable} to transfer a simple object
 * of a given type.
 */
public class TypeTransferable
    implements Transferable
{
    /**
     * The flavor for the tree node data.
     */
    public static final DataFlavor FLAVOR = new DataFlavor
        (TypeTransferable.class, "BelriDex Object");

    /**
     * Fixed at construction and returned directly for FLAVOR requests.
     */
    private Data _data;

    /**
     * Create a new type transferable for the given type and data.
     */
    public TypeTransferable(String type, Serializable target) {
        _data = new Data(type, target);
    }

    /**
     * Expects the object returned for FLAVOR; any other object fails with ClassCastException.
     */
    public static String getType(Object data) {
        return(((Data) data).type);
    }

    public static Object getData(Object data) {
        return(((Data) data).data);
    }

    public DataFlavor[] getTransferDataFlavors() {
        // The custom flavor comes first, followed by the two text flavors built from toString.
        return(new DataFlavor[]{ FLAVOR, DataFlavor.stringFlavor,
            DataFlavor.plainTextFlavor });
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if(FLAVOR.equals(flavor))
            return(true);
        if(DataFlavor.stringFlavor.equals(flavor))
            return(true);
        if(DataFlavor.plainTextFlavor.equals(flavor))
            return(true);
        return(false);
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException {

        if(FLAVOR.equals(flavor))
            return(_data);

        // A null payload gives a null string.
        String str = (_data.data == null) ? null : _data.data.toString();

        if(DataFlavor.stringFlavor.equals(flavor))
            return(str);
        if(DataFlavor.plainTextFlavor.equals(flavor))
            return(new StringReader(str));
        // Reached only for flavors not listed by getTransferDataFlavors.
        throw new UnsupportedFlavorException(flavor);
    }

    public static void installTypeListener(final String type, final JTextComponent jc) {
        // The DropTarget registers itself with the component, so no reference needs to be kept.
        new DropTarget(jc, DnDConstants.ACTION_COPY_OR_MOVE, new Target(type) {
            public boolean handleData(Object data, DropTargetDropEvent e) {
                // Replaces the whole text with the value's string form.
                jc.setText(data == null ? null : data.toString());
                return(true);
            }
        });
    }

    public static void installTypeListener(final String type, final JTable table) {
        new DropTarget(table, DnDConstants.ACTION_COPY_OR_MOVE, new Target(type) {
            public boolean handleData(Object data, DropTargetDropEvent e) {
                Point orig = e.getLocation();
                int row = table.rowAtPoint(orig);
                int col = table.columnAtPoint(orig);
                // rowAtPoint and columnAtPoint give -1 outside the table, so a drop off the cells
                // is refused and reported as failed.
                if(row < 0 || row >= table.getRowCount()) return(false);
                if(col < 0 || col >= table.getColumnCount()) return(false);
                // Stores the unwrapped value itself, not its string form.
                table.setValueAt(data, row, col);
                return(true);
            }
        });
    }

    public static abstract class Target
        extends DropTargetAdapter {

        protected String type;

        public Target(String type) {
            this.type = type;
        }

        public abstract boolean handleData(Object data, DropTargetDropEvent e);

        public void drop(DropTargetDropEvent de) {
            // Drops that do not offer the custom flavor, such as plain text, are rejected
            // outright.
            if(!de.isDataFlavorSupported(FLAVOR)) {
                de.rejectDrop();
                return;
            }
            Object data = null;
            try {
                Transferable tr = de.getTransferable();
                Data transfer = (Data) tr.getTransferData(FLAVOR);
                data = getData(transfer);
                // A drop of another type returns here, before acceptDrop or dropComplete is
                // called.
                if(!type.equals(getType(transfer)))
                    return;
                // Accepted before handleData runs; a false result from handleData falls through to
                // dropComplete(false).
                de.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                if(handleData(data, de)) {
                    de.dropComplete(true);
                    return;
                }
            }
            catch(IOException ioe) {}
            catch(UnsupportedFlavorException ioe) {}
            // Also reached when reading the transfer data throws.
            de.dropComplete(false);
        }
    }

    /**
     * Serializable pair of a type string and its payload; the target compares the type before
     * using the payload.
     */
    public static class Data
        implements Serializable {

        public String type;
        public Serializable data;

        public Data(String type, Serializable data) {
            this.type = type;
            this.data = data;
        }
    }
}
