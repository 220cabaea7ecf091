package kodo.jdbc.ide.schema;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.IdeUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

/**
 * Panel displaying a tree of selectable schemas and their tables.
 *
 */
public class SchemaSelect
    extends XPanel {

    private static final Localizer _loc = Localizer.forPackage
        (SchemaSelect.class);

    /**
     * Constant for all types.
     */
    public static final int ALL = -1000;
    /**
     * Constant for group-level objects.
     */
    public static final int GROUP = 0;
    /**
     * Constant for schema-level objects.
     */
    public static final int SCHEMA = 1;
    /**
     * Constant for table-level objects.
     */
    public static final int TABLE = 2;
    /**
     * Constant for column-level objects.
     */
    public static final int COLUMN = 3;

    /**
     * These values must equal SchemaGroupTreeModel's constants, because _type is passed straight
     * into its filtering methods.
     */
    private JPanel _panel;
    private JTree _tree;
    private SchemaGroupTreeModel _model;
    private final int _type;
    private final Set _listeners = new HashSet();

    /**
     * Construct a group select panel for the given schema group,
     * with multi-select ability enabled across all group-levels
     * types.
     */
    public SchemaSelect(SchemaGroup group) {
        this(group, TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION,
            ALL);
    }
 
    /**
     * Construct a group select panel for the given schema group,
     * using the specified tree selection mode and type of schema
     * objects to select.
     */
    public SchemaSelect(SchemaGroup group, int selectionMode, int scope) {
        super(new GridLayout(1, 1));
        _type = scope;

        // This constructor stops at COLUMN depth, so foreign keys never appear in this tree.
        _model = new SchemaGroupTreeModel(group, null);
        _tree = new XTree(_model);
        IdeUtils.setDefaults(_tree);
        _tree.getSelectionModel().setSelectionMode(selectionMode);
        _tree.setCellRenderer(new SchemaTreeCellRenderer());
        JScrollPane scroll = new XScrollPane(_tree,
            XScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            XScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.add(scroll);
    }

    /**
     * Add a change listener to the tree.
     */
    public void addTreeSelectionListener(TreeSelectionListener listener) {
        _tree.getSelectionModel().addTreeSelectionListener(listener);
    }

    /**
     * Remove a change listener from the tree.
     */
    public void removeTreeSelectionListener(TreeSelectionListener listener) {
        _tree.getSelectionModel().removeTreeSelectionListener(listener);
    }

    /**
     * Return whether there are any entries selected.
     */
    public boolean anySelected() {
        // Only selections matching the scope count. With scope TABLE, a selected schema alone
        // gives false.
        return getSelectedNames().length > 0;
    }

    /**
     * Return all selected schema objects.
     */
    public Object[] getSelectedSchemaObjects() {
        // getSelectionPaths returns null when nothing is selected; the model turns that into an
        // empty array.
        TreePath[] paths = _tree.getSelectionPaths();
        return _model.getSchemaObjects(_type, paths);
    }

    /**
     * Return all selected schema object names.
     */
    public String[] getSelectedNames() {
        TreePath[] paths = _tree.getSelectionPaths();
        return _model.getNames(_type, paths);
    }

    /**
     * Return all selected schema object fully-qualified names.
     */
    public String[] getSelectedFullNames() {
        TreePath[] paths = _tree.getSelectionPaths();
        return _model.getFullNames(_type, paths);
    }

    /**
     * Bring up a {@link SelectDialog} and return the selected
     * schema objects (or <code>null</code> if cancelled).
     */
    public static Object[] selectByDialog(SchemaGroup group,
        Frame parent, String title, String msg, int mode, int type) {
        // The dialog is modal, so showing it blocks until a button or close hides it. Only then is
        // the result read.
        SelectDialog dialog =  new SelectDialog
            (group, parent, title, msg, mode, type, SelectDialog.SCHEMA);
        IdeUtils.showDialog(dialog);

        // Null after cancel or window close, otherwise possibly an empty array.
        Object[] selected = dialog.getSelected();
        dialog.dispose();
        return selected;
    }

    /**
     * Bring up a {@link SelectDialog} and return the names of the
     * selected schema objects (or <code>null</code> if cancelled).
     */
    public static String[] selectNamesByDialog(SchemaGroup group,
        Frame parent, String title, String msg, int mode, int type) {
        SelectDialog dialog =  new SelectDialog
            (group, parent, title, msg, mode, type, SelectDialog.NAME);
        dialog.pack();
        dialog.show();

        // In NAME mode the result comes from getNames, so it is a String[] or null, and the cast
        // holds.
        String[] selected = (String[]) dialog.getSelected();
        dialog.dispose();
        return selected;
    }

    /**
     * Bring up a {@link SelectDialog} and return the fully-qualified
     * names of the selected schema objects (or <code>null</code> if
     * cancelled).
     */
    public static String[] selectFullNamesByDialog(SchemaGroup group,
        Frame parent, String title, String msg, int mode, int type) {
        SelectDialog dialog =  new SelectDialog
            (group, parent, title, msg, mode, type, SelectDialog.FULL_NAME);
        dialog.pack();
        dialog.show();

        String[] selected = (String[]) dialog.getSelected();
        dialog.dispose();
        return selected;
    }

    /**
     * Dialog for schema object selection.
     */
    static class SelectDialog
        extends XDialog {

        static final int SCHEMA = 0;
        static final int NAME = 1;
        static final int FULL_NAME = 2;

        private final SchemaSelect _select;
        private JButton _addButton;
        /**
         * Used only as a monitor. The result is written on the event thread and read by the thread
         * that opened the dialog.
         */
        private final Object _lock = new Integer(1);
        private final int _return;
        private Object[] _selected;

        /**
         * Construct a dialog for adding selected schema objects.
         *
         * @param msg the message to print to user, or null
         */
        SelectDialog(SchemaGroup group, Frame parent, String title,
            String msg, int mode, int type, int returnVal) {
            super(parent, title, true);
            _return = returnVal;

            JPanel panel = new XPanel(new GridBagLayout());
            // Preferred size is 500 by 300 pixels.
            panel.setPreferredSize(new Dimension(500, 300));
            this.setContentPane(panel);
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 10, 5, 10);
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            if (msg != null) {
                gbc.weighty = 0;
                gbc.weightx = 1;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                JLabel label = new XLabel(msg);
                panel.add(label, gbc);
                // gridy starts at RELATIVE (-1), so it becomes 1. With a message, the tree sits on
                // row 1 and the buttons on row 5. Without one, the tree is placed relatively and
                // the buttons go on row 3.
                gbc.gridy += 2;
            }

            // the select panel
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.CENTER;
            _select = new SchemaSelect(group, mode, type);
            panel.add(_select, gbc);

            gbc.gridy += 4;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridwidth = GridBagConstraints.RELATIVE;

            // add button
            _addButton = new XButton(IdeConstants.SELECT);
            _addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The result is stored before hide so it is ready when the blocked caller
                    // resumes.
                    setSelected(getSelectedObjects());
                    hide();
                }
            });
            // Stays disabled until the selection holds something of the requested type.
            _addButton.setEnabled(false);
            panel.add(_addButton, gbc);
            
            _select.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    _addButton.setEnabled(_select.anySelected());
                } });

            // gridx becomes -1 + 2 = 1, so Cancel sits in column 1, right of the Select button.
            gbc.gridx += 2;
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            // cancel button
            JButton cancel = new XButton(IdeConstants.CANCEL);
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    setSelected(null);
                    hide();
                }
            });
            // Closing the window counts as cancel and returns null.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    setSelected(null);
                    hide();
                }
            });
            panel.add(cancel, gbc);
        }

        /**
         * Return the current selected objects.
         */
        private Object[] getSelectedObjects() {
            switch (_return) {
                case SCHEMA:
                    return _select.getSelectedSchemaObjects();
                case NAME:
                    return _select.getSelectedNames();
                case FULL_NAME:
                    return _select.getSelectedFullNames();
                default:
                    // Only SCHEMA, NAME and FULL_NAME are valid return modes.
                    throw new IllegalStateException();
            }
        }

        /** 
         * Set the selected objects.
         */
        final void setSelected(Object[] selected) {
            synchronized (_lock) {
                _selected = selected;
            }
        }

        /**
         * Return the selected objects.
         */
        Object[] getSelected() {
            synchronized (_lock) {
                return _selected;
            }
        }
    }
}
