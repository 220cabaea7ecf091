/*
 * A Swing tree that draws a checkbox beside each node and keeps the ticked state in a
 * TreePickerModel rather than in the JTree's own row selection. Checkbox clicks, the space key and
 * the menu-shortcut-A key all lead into setNodeSelected. That method updates the model, fires an
 * ItemEvent to registered ItemListeners and repaints. AbstractTreePickerModel supplies a private
 * root object, a list of ticked nodes and optional hiding of unselectable children, while
 * subclasses supply children, names and icons. TreePickerDialog places a picker in a modal dialog
 * whose buttons dispose it through the picker's stored dialog reference, and showPicker reads the
 * picker's selected flag once the modal show returns.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.IdeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import serp.util.Localizer;

/**
 *	Component for picking objects from a tree. Displays a checkbox next to
 *  each entry in the display tree. Currently selected objects will be
 *  displayed with the checkbox checked. Can select/deselect all objects at once.
 *
 */
public class TreePicker
    extends XTree
    implements ItemSelectable
{
    // localization resources
    private static final Localizer _loc = Localizer.forPackage
        (TreePicker.class);

    /**
     * Set by TreePickerDialog through setDialog; selectObjects and cancelObjects dispose it, which
     * ends the blocking show call in showPicker.
     */
    private JDialog dialog = null;
    /**
     * Set to true only in selectObjects and not cleared anywhere in this class; showPicker reads
     * it to tell a select from a cancel or a window close.
     */
    private boolean selected = false;

    /**
     * Built here and reached by TreePickerDialog through the picker, so the dialog's buttons call
     * selectObjects and cancelObjects on this instance.
     */
    private final Action selectAction;
    private final Action cancelAction;

    private final EventListenerList itemListeners = new EventListenerList();

    public TreePicker(TreePickerModel model) {
        super(model);
        // Hides the root so its children appear as top-level rows, and the root handles keep those
        // rows expandable.
        setRootVisible(false);
        setShowsRootHandles(true);
        // The mouse listener below depends on this renderer type to locate the checkbox inside a
        // row.
        setCellRenderer(new TreePickerRenderer());

        selectAction = new AbstractAction(_loc.get("treepicker-select")) {
            public void actionPerformed(ActionEvent evt) {
                selectObjects();
            }
        };
        selectAction.setEnabled(true);

        cancelAction = new AbstractAction(_loc.get("treepicker-cancel")) {
            public void actionPerformed(ActionEvent evt) {
                cancelObjects();
            }
        };

        // implement space to toggle the selected element(s)
        String toggleAction = "toggleSelected";
        // Space acts on the highlighted row or rows, not on the row under the mouse.
        getInputMap(WHEN_FOCUSED).put
            (KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), toggleAction);
        getActionMap().put
            (toggleAction, new AbstractAction(toggleAction) {
                    public void actionPerformed(ActionEvent evt) {
                        toggleSelected();
                    }
                });

        // implement cntr-a to toggle select/deselect all visible
        String toggleSelectAllAction = "toggleSelectAll";
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS, so this binds the
        // usual select-all key.
        getInputMap(WHEN_FOCUSED).put
            (KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().
                getMenuShortcutKeyMask()), toggleSelectAllAction);
        getActionMap().put
            (toggleSelectAllAction, new AbstractAction(toggleSelectAllAction) {
                public void actionPerformed(ActionEvent evt) {
                    toggleSelectAllVisible();
                }
            });

        // With single selection, toggleSelected acts on at most one path.
        getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Presses inside the checkbox area toggle the node, while presses elsewhere on the row
        // only move the normal tree highlight.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                TreePath path = getPathForLocation(x, y);
                if (path == null)
                    return;

                int row = getRowForLocation(x, y);
                Object node = path.getLastPathComponent();
                // Asks the renderer for this node's component only to learn the checkbox size; the
                // renderer returns its cached panel for the node.
                Component rend = getCellRenderer().
                    getTreeCellRendererComponent(TreePicker.this, node,
                        isRowSelected(row), isExpanded(row), getModel().isLeaf
                        (node), row, false);
                // Any other renderer has no checkbox to measure, so the press is ignored.
                if (!(rend instanceof TreePickerRenderer.TreePathRenderer))
                    return;

                TreePickerRenderer.TreePathRenderer renderer =
                    (TreePickerRenderer.TreePathRenderer) rend;
                // The checkbox sits at the WEST edge of the renderer panel, so its box starts at
                // the row's left edge and is as large as the checkbox's laid-out size.
                Dimension checkBoxSize = renderer.checkbox.getSize();
                Rectangle rowBounds = getRowBounds(row);

                // Example: row bounds at x=40, y=18 and a 20×18 checkbox give a box spanning 40 to
                // 60 across and 18 to 36 down, so a press at (50, 25) toggles the node and a press
                // at (70, 25) does not.
                Rectangle checkboxRect = new Rectangle (rowBounds.x,
                    rowBounds.y, checkBoxSize.width, checkBoxSize.height);

                if (checkboxRect.contains (x, y))
                    toggleNodeSelected (node);
            }
        });
    }

    /**
     * A null selection returns null paths, and the loop condition then skips all work.
     */
    public void toggleSelected() {
        TreePath[] paths = getSelectionPaths();
        TreePickerModel model = getTreePickerModel();
        for (int i = 0; paths != null && i < paths.length; i++) {
            Object node = paths[i].getLastPathComponent();
            toggleNodeSelected (node);
        }
    }

    public void toggleSelectAllVisible() {
        // Stops at the first enabled node that is unticked. Disabled nodes are ignored, so three
        // ticked enabled nodes plus one unticked disabled node count as all selected, and the next
        // call deselects all three.
        boolean allSelected = true;
        TreePickerModel model = getTreePickerModel();
        for (Iterator i = getVisibleNodes().iterator(); i.hasNext();) {
            Object next = i.next();
            if (model.isSelectionEnabled(next) && !model.isSelected(next)) {
                allSelected = false;
                break;
            }
        }
        // If any enabled visible node is unchecked, all enabled visible nodes are selected;
        // otherwise all enabled ones are deselected.
        setVisibleSelection(!allSelected);
    }

    public void selectAllVisible() {
        setVisibleSelection(true);
    }

    public void deselectAllVisible() {
        setVisibleSelection(false);
    }

    /**
     * Each enabled visible node goes through setNodeSelected, so listeners get one ItemEvent per
     * node, even for nodes whose state does not change.
     */
    private void setVisibleSelection(boolean selected) {
        TreePickerModel model = getTreePickerModel();
        for (Iterator i = getVisibleNodes().iterator(); i.hasNext();) {
            Object next = i.next();
            if (model.isSelectionEnabled(next))
                setNodeSelected(next, selected);
        }
        repaint();
    }

    /**
     * Return a Collection representing the set of visible nodes in the tree
     */
    public Collection getVisibleNodes() {
        // Walks every row the tree currently displays, meaning all expanded rows and not just
        // those in the viewport; nodes under collapsed parents are left out, and
        // getVisibleRowCount only sets the list's starting capacity.
        List nodes = new ArrayList(getVisibleRowCount());
        for (int i = 0; i < getRowCount(); i++) {
            TreePath path = getPathForRow (i);
            if (path != null && path.getLastPathComponent() != null)
                nodes.add (path.getLastPathComponent());
        }
        return nodes;
    }

    /**
     * Disabled nodes are left untouched, and no event fires for them.
     */
    public void toggleNodeSelected (Object node) {
        TreePickerModel model = getTreePickerModel();
        if (!model.isSelectionEnabled(node))
            return;

        boolean select = !model.isSelected(node);
        setNodeSelected(node, select);
    }

    /**
     * The model changes before listeners run, so a listener that calls isSelected sees the new
     * state.
     */
    private void setNodeSelected(Object node, boolean select) {
        TreePickerModel model = getTreePickerModel();
        model.setSelected(node, select);
       
        // EventListenerList stores flat pairs of class and listener, so the loop steps by 2 from
        // the last pair and reads the listener at i+1.
        Object[] listeners = itemListeners.getListenerList();
        ItemEvent event = null;

        // notify item listeners, last registered first
        for (int i = listeners.length - 2; i>=0; i -= 2) {
            if (listeners[i] == ItemListener.class) {
                // One event is built on first need and shared by all listeners, so none is created
                // when nobody listens.
                if (event == null)
                    event = new ItemEvent
                        (this, 0, node, select ? ItemEvent.SELECTED : 
                            ItemEvent.DESELECTED);

                ((ItemListener)listeners[i+1]).itemStateChanged(event);
            }
        }   
        // Asks for a repaint within 10 milliseconds, so the renderer redraws the checkbox from the
        // model.
        repaint(10);
    }

    public TreePickerModel getTreePickerModel() {
        // The cast holds for the model given to the constructor; if setModel installs a model of
        // another type, this throws ClassCastException.
        return (TreePickerModel) getModel();
    }

    /**
     * The flag is set before disposing because disposing lets showPicker resume, and showPicker
     * reads the flag at once.
     */
    public void selectObjects() {
        selected = true;
        if (dialog != null)
            dialog.dispose();
    }

    /**
     * Leaves the selected flag as it is and only closes the dialog.
     */
    public void cancelObjects() {
        if (dialog != null)
            dialog.dispose();
    }

    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Part of ItemSelectable. Copies the model's ticked list into a new array in tick order, and
     * returns null if the model returns null.
     */
    public Object[] getSelectedObjects() {
        Collection obs = getTreePickerModel().getSelectedObjects();
        if (obs == null)
            return null;
        return obs.toArray();
    }

    /**
     * These listeners hear only toggles made through this picker; direct calls to the model's
     * setSelected fire nothing.
     */
    public void addItemListener(ItemListener listener) {
        itemListeners.add (ItemListener.class, listener);
    }

    public void removeItemListener(ItemListener listener) {
        itemListeners.remove (ItemListener.class, listener);
    }

    /**
     * Model backing the {@link TreePicker}.
     */
    public interface TreePickerModel
            extends TreeModel {

        public Icon getIcon(Object node);

        public String getDisplayName(Object node);

        public boolean isSelected(Object node);

        public boolean isSelectionEnabled(Object node);

        public void setSelected(Object node, boolean select);

        public List getSelectedObjects();

        /**
         * Remove all known selected objects.
         */
        public void clearSelectedObjects();
    }

    /**
     * Abstract base class for implementors of the TreePicker.TreePickerModel
     * interface.
     */
    public static abstract class AbstractTreePickerModel
            implements TreePickerModel {

        /**
         * A new root object for each model; getChildren must recognise it as the parent of the
         * top-level nodes.
         */
        private final Object ROOT = new Object();
        private final List listeners = new LinkedList();
        /**
         * Ticked nodes in the order they were ticked; lookups and removals use equals and scan the
         * list.
         */
        private final List selectedNodes = new ArrayList();
        private boolean excludeUnselectable = false;

        /**
         * Set whether or not the tree should remove children that are
         * unselectable.
         */
        public void setExcludeUnselectable(boolean excludeUnselectable) {
            this.excludeUnselectable = excludeUnselectable;
        }

        public boolean getExcludeUnselectable() {
            return excludeUnselectable;
        }

        public boolean isSelected(Object node) {
            return selectedNodes.contains(node);
        }

        public void clearSelectedObjects() {
            selectedNodes.clear();
        }

        /**
         * A read-only live view, so later ticks show through it; callers wanting a fixed set must
         * copy it.
         */
        public List getSelectedObjects() {
            return Collections.unmodifiableList(selectedNodes);
        }

        public boolean isSelectionEnabled(Object node) {
            return true;
        }

        /**
         * Sets the passed node to the given selection status.
         */
        public void setSelected(Object node, boolean selected) {
            // Ticking adds the node only if absent, and unticking removes equal entries until none
            // remain.
            if (selected) {
                if (!selectedNodes.contains(node))
                    selectedNodes.add(node);
            } else {
                while (selectedNodes.remove(node));
            }
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }

        public void reload() {
            getRoot();
            // Tells each listener, including an attached JTree, that the whole structure under the
            // root changed; call this after the data behind getChildren changes.
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ((TreeModelListener)i.next()).treeStructureChanged
                    (new TreeModelEvent(this, new Object[]{ getRoot() }));
            }
        }

        /**
         * Return null or an empty array for a leaf; it is called again on each model query, and
         * nothing here caches the result.
         */
        public abstract Object[] getChildren(Object parent);

        /**
         * @return the display label for the node.
         */
        public abstract String getDisplayName(Object node);

        public abstract Icon getIcon(Object node);

        /**
         * Each call runs getChildren and then filters, and an index past the filtered end returns
         * null.
         */
        public Object getChild(Object node, int index) {
            if (isLeaf(node))
                return null;
            Object[] children = filterChildren(node);
            if (children == null || children.length <= index)
                return null;
            return children[index];
        }

        public int getChildCount(Object node) {
            if (isLeaf(node))
                return 0;
            Object[] children = filterChildren(node);
            if (children == null)
                return 0;
            return children.length;
        }

        /**
         * Indexes refer to the filtered list, matching getChild; entries are compared with equals,
         * so they must not be null.
         */
        public int getIndexOfChild(Object node, Object child) {
            Object[] children = filterChildren(node);
            for (int i = 0; children != null && i < children.length; i++)
                if (children[i].equals(child))
                    return i;
            return -1;
        }

        public Object getRoot() {
            return ROOT;
        }

        /**
         * Uses the unfiltered children, so when unselectable children are hidden, a node whose
         * children are all hidden is not a leaf but reports zero children.
         */
        public boolean isLeaf(Object node) {
            Object[] children = getChildren(node);
            return (children == null || children.length == 0);
        }

        /**
         * @return the children for the passed node, filtered as per the
         * internal flags.
         */
        private Object[] filterChildren(Object node) {
            // Returns the array from getChildren unchanged unless hiding is on and some child is
            // disabled.
            Object[] children = getChildren(node);
            if (children == null || !getExcludeUnselectable())
                return children;

            List childList = null;
            // Walks backwards so each removal leaves the lower indexes in place, and copies the
            // array only on the first removal. For [a, b, c] with b disabled, index 2 stays, index
            // 1 is removed, and [a, c] is returned.
            for (int i = children.length - 1; i >= 0; i--) {
                if (!isSelectionEnabled (children[i])) {
                    if (childList == null)
                        childList = new ArrayList(Arrays.asList(children));
                    childList.remove (i);
                }
            }

            if (childList == null)
                return children;
            return childList.toArray(new Object[childList.size()]);
        }

        /**
         * Editing tree values is not supported, so this does nothing.
         */
        public void valueForPathChanged(TreePath path, Object newValue) {}
    }

    /**
     * Dialog frame for displaying the TreePicker in a modal context.
     */
    public static class TreePickerDialog
            extends XDialog {

        private final TreePicker picker;

        /**
         * Create a new TreePickerDialog for the given picker.
         */
        public static TreePickerDialog newInstance(TreePicker picker, 
            Component parent, String title, String desc) {
            // Looks first for the nearest Dialog ancestor and then for a Frame, so a picker opened
            // from another dialog is owned by that dialog.
            Object owner = null;
            if (parent != null)
                owner = SwingUtilities.getAncestorOfClass(Dialog.class, parent);
            if (owner == null && parent != null)
                owner = SwingUtilities.getAncestorOfClass(Frame.class, parent);

            if (owner instanceof Frame)
                return new TreePickerDialog
                    (picker, (Frame)owner, title, desc);
            if (owner instanceof Dialog)
                return new TreePickerDialog
                    (picker, (Dialog)owner, title, desc);
            // The cast picks the Dialog constructor, since a bare null would match both
            // constructors and would not compile.
            return new TreePickerDialog(picker, (Dialog)null, title, desc);
        }

        public TreePickerDialog(TreePicker picker, Dialog parent, 
            String title, String desc) {
            // The third argument makes the dialog modal. A null title becomes an empty window
            // title, while the info label falls back to localized text on its own.
            super(parent, (title == null) ? "" : title, true); // modal
            this.picker = picker;
            initTreePickerDialog(picker, parent, title, desc);
        }

        public TreePickerDialog(TreePicker picker, Frame parent, 
            String title, String desc) {
            super(parent, (title == null) ? "" : title, true);
            this.picker = picker;
            initTreePickerDialog(picker, parent, title, desc);
        }

        private void initTreePickerDialog(TreePicker picker, 
                Component parent, String title, String desc) {
            // These buttons run the picker's shared actions, so clicking them calls selectObjects
            // or cancelObjects.
            JButton select = new XButton(picker.selectAction);
            JButton cancel = new XButton(picker.cancelAction);

            // Closing the window disposes it without setting selected, so showPicker treats it
            // like cancel.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            Container content = getContentPane();
            JPanel panel = new XPanel(new BorderLayout());
            content.add(panel);

            panel.add(createInfoLabel(title, desc), BorderLayout.NORTH);
            panel.add(new XScrollPane(picker), BorderLayout.CENTER);

            JPanel buttons = new XPanel(new FlowLayout());
            buttons.add(cancel);
            buttons.add(select);
            panel.add(buttons, BorderLayout.SOUTH);

            // store this dialog so we can dispose of it on select/cancel
            picker.setDialog(this);

            // Makes Enter press the select button.
            if (getRootPane() != null)
                getRootPane().setDefaultButton(select);

            // Pack lays out the children, then the fixed 600×500 size replaces the packed size,
            // and centering uses that final size.
            pack();
            setSize(600, 500);
            setResizable(true);
            IdeUtils.center(this, parent);
        }

        protected InfoLabel createInfoLabel(String title, String desc) {
            return new InfoLabel((title == null) ? _loc.get("treepicker-title")
                : title, (desc == null) ? _loc.get("treepicker-desc") : desc);
        }

        /**
         * Return the topmost parent window of <code>comp</code>.
         */
        private static Window getWindow(Component comp) {
            return (comp == null ? null : SwingUtilities.getWindowAncestor
                (comp));
        }

        /**
         * Show this dialog, waiting on user input (which will take the form
         * of pressing "select" or "cancel" in the dialog.
         *
         * @return the list of selected objects, or null if the user cancelled
         * the operation.
         */
        public Object[] showPicker() {
            // Blocks because the dialog is modal, and returns once select, cancel or the close
            // button disposes it.
            show();
            if (!picker.selected)
                return null;
            return picker.getSelectedObjects();
        }
    }

    /**
     * Renderer delegate for the TreePicker.
     */
    public static class TreePickerRenderer
        implements TreeCellRenderer
    {
        /**
         * Holds one cached panel per node, held by weak keys so an entry can go once the node is
         * no longer referenced elsewhere; keys match by equals and hashCode.
         */
        private Map renderers = Collections.synchronizedMap (new
            WeakHashMap());

        /**
         * The colours are read once when the renderer is built, so later look-and-feel changes do
         * not reach them.
         */
        private Color selectedForeground = 
            UIManager.getColor("Tree.selectionForeground");
        private Color selectedBackground = 
            UIManager.getColor("Tree.selectionBackground");
        private Color unselectedForeground = 
            UIManager.getColor("Tree.textForeground");
        private Color unselectedBackground = 
            UIManager.getColor("Tree.textBackground");

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {

            // This renderer works only on a TreePicker, because of this cast.
            TreePicker pickerTree = (TreePicker) tree;
            TreePickerModel model = pickerTree.getTreePickerModel();
            TreePathRenderer renderer =
                (TreePathRenderer) renderers.get (value);

            if (renderer == null) {
                // The panel reads the node's name and icon only when built, so later changes in
                // getDisplayName or getIcon do not show for a node already cached.
                renderers.put (value, renderer = new TreePathRenderer (this,
                    value, model));
            }

            // The cached panel is reused on every paint, so its highlight and checkbox state are
            // reset each call.
            renderer.setHighlighted (selected);
            renderer.updateSelected();

            return renderer;
        }

        static class TreePathRenderer
            extends XPanel
        {
            private final JLabel label;
            /**
             * Package-visible so the picker's mouse listener can read its size.
             */
            final JCheckBox checkbox;
            private final TreePickerModel model;
            private final Object node;
            private final TreePickerRenderer owner;

            public TreePathRenderer(TreePickerRenderer owner, Object node,
                TreePickerModel model) {
                super (new BorderLayout());
                this.owner = owner;
                this.node = node;
                this.model = model;
                label = new XLabel();

                label.setFont (UIManager.getFont ("Tree.font"));
                Icon icon = model.getIcon (node);
                String name = model.getDisplayName (node);

                label.setIcon (icon);
                if (label.getDisabledIcon() == null)
                    label.setDisabledIcon (icon);

                label.setText (name);
                label.setBorder (BorderFactory.createEmptyBorder(0, 0, 0, 0));

                checkbox = new XCheckBox();
                checkbox.setFont (UIManager.getFont ("Tree.font"));
                checkbox.setOpaque (true);
                checkbox.setBorder (BorderFactory.createEmptyBorder (0, 5, 5, 0));

                setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
                add (checkbox, BorderLayout.WEST);
                add (label, BorderLayout.CENTER);
                label.setOpaque (true);
                // The panel is transparent while the label and checkbox are opaque, so only they
                // show the highlight colour.
                setOpaque (false);
                updateSelected();
            }

            public void updateSelected() {
                // A disabled node always shows unchecked, even if the model has it ticked.
                boolean enabled = model.isSelectionEnabled (node);
                label.setEnabled (enabled);
                checkbox.setEnabled (enabled);
                checkbox.setSelected (enabled && model.isSelected (node));
            }

            /**
             * h is the JTree's row selection, not the tick state, which updateSelected handles.
             */
            public void setHighlighted (boolean h) {
                if (h) {
                    label.setForeground (owner.selectedForeground);
                    label.setBackground (owner.selectedBackground);
                    checkbox.setForeground (owner.selectedForeground);
                    checkbox.setBackground (owner.selectedBackground);
                } else {
                    label.setForeground (owner.unselectedForeground);
                    label.setBackground (owner.unselectedBackground);
                    checkbox.setForeground (owner.unselectedForeground);
                    checkbox.setBackground (owner.unselectedBackground);
                }
            }
        }
    }
}
