package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XDefaultTreeCellRenderer;
import com.belridex.ide.ui.swing.XEditorPane;
import com.belridex.ide.ui.swing.XOptionPane;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XPasswordField;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.SLabel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import serp.util.Strings;

/**
 * A panel with a tree on the left, and any component on the right.
 * You create a tree hierarchy by adding components with file-system-style
 * path names (for example, "Table.Column.Title").
 */
public class TreePanel extends XPanel implements ItemSelectable {

    private static final String NULL_IDENTIFIER = "NULL";

    private final TreePanelTree tree;
    private final JPanel container;
    private final EventListenerList listeners = new EventListenerList();
    private JComponent current;
    private String hierarchyDelimiter = ".";

    
    /**
     * Constructor, with a left-oriented tree.
     */
    public TreePanel() {
        this("West");
    }


    /**
     * Constructor with the position of the tree panel specified. Valid
     * values match {@link BorderLayout} constants. 
     *
     * @param treeLocation the location for the tree panel, passed into
     * {@link java.awt.Container#add(Component,Object)}
     */
    public TreePanel(String treeLocation) {
        super(new BorderLayout());

        tree = new TreePanelTree(this);
        // Single selection ensures each selection event maps to exactly one card to show.
        tree.getSelectionModel().setSelectionMode
	    (DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        JScrollPane scroll = new XScrollPane(tree, 
            XScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
            XScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setMinimumSize(new Dimension(150, 100));
        scroll.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createEmptyBorder(5, 5, 5, 5), 
            BorderFactory.createLoweredBevelBorder()));
        add(scroll, treeLocation);

        container = new XPanel(new CardLayout());
        container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(container, BorderLayout.CENTER);

        // empty panel shown when the selected node has no component
        container.add(new XPanel(), NULL_IDENTIFIER);

        tree.setShowsRootHandles(true);
        // The root is only a container for the top-level entries. Its handles stay visible so that
        // the top-level nodes can be expanded.
        tree.setRootVisible(false);
    }


    /**
     * Return the tree used to navigate the tree panel.
     */
    protected JTree getTree() {
        return tree;
    }


    /**
     * Add a component by name, using the current hierarchy delimiter string.
     */
    public TreePanelNode add(String identifier, JComponent comp) {
        // The limit of 1000 caps how many path segments are split. "Text.Field" becomes {"Text",
        // "Field"}, which puts "Field" under a "Text" node.
        return add(Strings.split(identifier, getHierarchyDelimiter(), 1000), 
            comp);
    }


    /**
     * Add a component with the given identifier vector.
     */
    public TreePanelNode add(String[] identifier, JComponent comp) {
        // An empty array fails here with a negative array size. A one-element array gives an empty
        // parent, so the component is placed directly under the hidden root.
        String[] parentIdentifier = new String[identifier.length - 1];
        System.arraycopy(identifier, 0, parentIdentifier, 0, 
            parentIdentifier.length);
        
        return add(parentIdentifier, identifier[identifier.length - 1], comp);
    }


    /**
     * Add a component as child of the given parent identifier. 
     */
    public TreePanelNode add(String[] parentIdentifier, String name, 
        JComponent comp) {
        TreePanelNode parent = findNode(parentIdentifier);
        if (parent == null)
            throw new IllegalArgumentException();

        String identifier = getHierarchyIdentifier(parentIdentifier, name);
        HeaderPanel header = new HeaderPanel(name);
        header.setContent(comp);
        // CardLayout cards are keyed by the joined identifier, so adding the same path twice
        // registers a second card under the same name. The node then points at the newest
        // component.
        container.add(header, identifier);

        // Only the last name is looked up here, because findNode has already created or found
        // every ancestor. An existing node, such as one made earlier as an intermediate with a
        // null component, gets the new component instead of a duplicate sibling.
        TreePanelNode newNode = findNode(concat(parentIdentifier, name));
        if (newNode != null) {
            newNode.comp = comp;
        } else {
            newNode = new TreePanelNode(name, identifier, comp);
            parent.add(newNode);
        }

        // The nodes are mutated directly rather than through model insert methods. The model has
        // to be reloaded so the tree sees the new structure.
        getModel().reload();
        expandRoot();
        return newNode;
    }

    private static String[] concat(String[] identifier, String toAdd) {
        String[] newId = new String[identifier.length + 1];
        System.arraycopy(identifier, 0, newId, 0, identifier.length);
        newId[newId.length -1] = toAdd;
        return newId;
    }


    /**
     * Expands the root node. 
     */
    private void expandRoot() {
        // With the root hidden, its children only show once the root is expanded. Reloading
        // afterwards rebuilds the tree so the change is displayed.
        tree.expandPath(new TreePath(getModel().getPathToRoot
            ((TreeNode) getModel().getRoot())));
        getModel().reload();
    }


    private void expandAllRows() {
        expandRoot();
        
        int lastCount = 0;
        // Expanding a row adds rows below it, so the loop repeats until a full pass leaves the row
        // count unchanged.
        while (lastCount != tree.getRowCount()) {
            lastCount = tree.getRowCount();
            for (int i = 0; i < lastCount; i++) {
                tree.isExpanded(i);
                tree.expandRow(i);
            }
        }
    }


    /**
     * Return the complete component identifier.
     */
    private String getHierarchyIdentifier(String[] hierarchyNames, 
        String last) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; hierarchyNames != null && i < hierarchyNames.length; 
            i++) {
            // The delimiter goes only between names, so {"A","B"} with "X" gives "A.B.X". A null
            // array yields just the last name.
            buf.append(buf.length() > 0 ? getHierarchyDelimiter () : "").
                append(hierarchyNames[i]);
        }
        if (last != null)
            buf.append(buf.length() > 0 ? getHierarchyDelimiter() : "").
                append(last);
        
        return buf.toString();
    }


    /**
     * Return the tree model.
     */
    private TreePanelModel getModel() {
        return (TreePanelModel) tree.getModel();
    }


    /**
     * Return the tree node for the given identifier, creating any missing
     * nodes along the way.
     */
    private TreePanelNode findNode(String[] identifier) {
        TreePanelModel model = getModel();
        TreePanelNode root = (TreePanelNode) model.getRoot();
        // A null or empty identifier means the root. Otherwise every missing segment is created on
        // the way down, so this never returns null for a non-empty identifier.
        if (identifier == null || identifier.length == 0)
            return root;

        TreePanelNode current = root;
        StringBuffer id = new StringBuffer();
        TreePanelNode cnode;
        TreePanelNode node;
        for (int i = 0; i < identifier.length; i++) {
            id.append(id.length() > 0 ? getHierarchyDelimiter () : "").
                append(identifier[i]);
            cnode = null;
            for (int j = 0; j < model.getChildCount(current); j++) {
                node = (TreePanelNode) model.getChild(current, j);
                // Children are matched by title, meaning the segment name, and the first match
                // wins. Two different paths therefore never produce sibling nodes with the same
                // title.
                if (identifier[i].equals(node.title)) {
                    cnode = node;
                    break;
                }
            }
            if (cnode == null) {
                // An intermediate node gets a null component, so selecting it shows the empty NULL
                // card. Its identifier is the delimiter-joined path up to this segment, for
                // example "Text" and then "Text.Field".
                cnode = new TreePanelNode(identifier[i], id.toString(), null);
                current.add(cnode);
            }
            current = cnode;
        }
        return current;
    }


    /**
     * Set the delimiter used to separate structure hierarchies for components
     * added by name. By default, a period is used.
     */
    public void setHierarchyDelimiter(String hierarchyDelimiter) {
        String oldVal = this.hierarchyDelimiter;
        this.hierarchyDelimiter = hierarchyDelimiter;
        // An event is fired only on an actual change. A null argument is stored, but the next call
        // will throw on oldVal.equals.
        if (!oldVal.equals(hierarchyDelimiter))
            firePropertyChange("hierarchyDelimiter", oldVal, hierarchyDelimiter);
    }

    
    /**
     * The delimiter used to separate structure hierarchies for components
     * added by name. By default, a period is used.
     */
    public String getHierarchyDelimiter() { return hierarchyDelimiter; }


    /**
     * Add the given item listener; notified whenever the current selection
     * changes.
     */
    public void addItemListener(ItemListener l) {
        listeners.add(ItemListener.class, l);
    }


    /**
     * Remove the given item listener. 
     */
    public void removeItemListener(ItemListener l) {
        listeners.remove(ItemListener.class, l);
    }


    /**
     * The currently shown component as the only element in the array.
     */
    public Object[] getSelectedObjects() {
        // An empty array is returned when nothing with a component is shown, never null.
        if (current == null)
            return new Object[0];

        return new Object[] { current };
    }


    /**
     * Fire an event informing listeners of selection change.
     */
    protected void fireComponentChanged() {
        // Guaranteed to return a non-null array
        Object[] itemListeners = listeners.getListenerList();
        ItemEvent event = null;

        // Process ItemListeners last to first, notifying those that are 
        // interested in this event
        for (int i=itemListeners.length - 2; i >= 0; i -= 2) {
            if (itemListeners[i] == ItemListener.class) {
                if (event == null)
                    event = new ItemEvent(this, 0,
                        current, ItemEvent.SELECTED);
                ((ItemListener)itemListeners[i+1]).itemStateChanged(event);
            }
        }
    }


    /**
     * Show the component of the given node.
     */
    public void showNode(TreePanelNode tpn) {
        CardLayout layout = (CardLayout) container.getLayout();
        // A node without a component shows the blank card. This relies on that card being
        // registered in the constructor.
        if (tpn.comp == null) 
            layout.show(container, NULL_IDENTIFIER);
        else
            layout.show(container, tpn.identifier);

        // The current component is updated before listeners are notified, so getSelectedObjects
        // reflects the new selection during callbacks.
        current = tpn.comp;
        fireComponentChanged();
    }


    /**
     * Test method.
     */
    public static void main(String[] args) throws Exception {
        TreePanel panel = new TreePanel();

        // some dummy constants for the form
        FormPanel form = new FormPanel();
        form.addTextField(new SLabel("First Name", "First Name"), "Alex", 15);
        form.addTextField(new SLabel("Last Name", "Last Name"), 
            "Sample", 15);
        form.addRadioPicker(new SLabel("Gender", "Gender"), 
            new String[] {"Male", "Female"});

        JPanel formHolder = new XPanel(new BorderLayout());
        formHolder.add(form, BorderLayout.NORTH);

        panel.add("Form", formHolder);
        panel.add("Table", new AddRemoveTablePanel());
        panel.add("Tree", new XScrollPane(new XTree()));
        panel.add("Text.Field", new XScrollPane(new XTextField()));
        panel.add("Text.Password", new XScrollPane(new XPasswordField()));
        // "Text" already exists as an intermediate node here. This call only attaches the
        // component to it.
        panel.add("Text", new XScrollPane(new XTextPane()));
        panel.add("Text.Editor", new XScrollPane(new XEditorPane
            (TreePanel.class.getResource("TreePanel.java"))));
        panel.setBorder(BorderFactory.createEtchedBorder());

        JOptionPane option = new XOptionPane(panel);
        option.setOptionType(JOptionPane.OK_CANCEL_OPTION);

        JDialog dialog = option.createDialog(null, "Test Title");
        dialog.setSize(700, 500);
        dialog.show();

        System.out.println("got result: " + option.getValue ());
        System.exit(0);
    }


    /**
     * The tree panel tree is responsible for managing navigation. 
     * We use it as a selection listener for display.
     */
    private static class TreePanelTree extends XTree 
	implements TreeSelectionListener {

        private final TreePanel panel;
        public TreePanelTree(TreePanel panel) {
            this.panel = panel;
            setName("TreePanelTree");
            setModel(new TreePanelModel());
            setCellRenderer(new TreePanelTreeCellRenderer());
            addTreeSelectionListener(this);
        }

        public void valueChanged(TreeSelectionEvent event) {
            Object node = event.getPath().getLastPathComponent();

            // Selection paths in this model contain only TreePanelNode instances. The check avoids
            // a cast failure if something else appears.
            if (!(node instanceof TreePanelNode))
                return;

            panel.showNode((TreePanelNode) node);
        }
    }



    /**
     * Tree model rooted at a TreePanelNode.
     */ 
    private static class TreePanelModel extends DefaultTreeModel {
        public TreePanelModel() {
            // The false argument makes leaf status depend on having children rather than on
            // allowsChildren. Nodes without children therefore draw as leaves.
            super(new TreePanelNode(), false);
        }
    }
    
    /**
     * Cell renderer extends general renderer and makes all icons null.
     * It makes the tree appear without icons.
     */
    private static class TreePanelTreeCellRenderer extends  
	XDefaultTreeCellRenderer {

        public TreePanelTreeCellRenderer() {
            super();
            setClosedIcon(null);
            setOpenIcon(null);
            setLeafIcon(null);
        }

        public Component getTreeCellRendererComponent(
	    JTree tree, Object value, boolean sel,
	    boolean expanded, boolean leaf, int row,
	    boolean hasFocus) {

            Component c = super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);
            // The icon is cleared per cell as well as in the constructor, so no icon is ever
            // drawn. The left padding of 5 offsets the missing icon.
            if (c instanceof JLabel) {
                ((JLabel) c).setIcon(null);
                ((JLabel) c).setBorder(BorderFactory.createEmptyBorder (0, 5, 0, 0));
            }
            return c;
        }
    }

    /**
     * The tree node for the model.
     */
    private static class TreePanelNode extends DefaultMutableTreeNode {
        private final String title;
        private final String identifier;
        private JComponent comp;

        public TreePanelNode() {
            // The root's identifier is empty, so top-level identifiers start without a leading
            // delimiter.
            this("root", "", null);
        }

        public TreePanelNode(String title, String identifier, JComponent comp) {
            // The title doubles as the user object and is what the tree displays, through
            // toString.
            super(title, true);
            this.title = title;
            this.identifier = identifier;
            this.comp = comp;
        }
    
        public String toString() { 
            return title; 
        }
    }
}
