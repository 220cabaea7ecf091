package kodo.jdbc.ide.meta.explorer;

import static java.awt.event.KeyEvent.VK_A;
import static java.awt.event.KeyEvent.VK_D;
import static java.awt.event.KeyEvent.VK_E;
import static java.awt.event.KeyEvent.VK_I;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_N;

import com.belridex.ide.ui.SMenu;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.IdeWorker;
import com.belridex.ide.util.TreeNodeDragHelper;
import com.belridex.ide.util.TypeTransferable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AddMappingAction;
import kodo.jdbc.ide.meta.actions.BuildSchemaMappingAction;
import kodo.jdbc.ide.meta.actions.DropMappingAction;
import kodo.jdbc.ide.meta.actions.EnhancerAction;
import kodo.jdbc.ide.meta.actions.ExportMappingAction;
import kodo.jdbc.ide.meta.actions.ImportMappingAction;
import kodo.jdbc.ide.meta.actions.MetaDataAction;
import kodo.jdbc.ide.meta.actions.MetaWizardAction;
import kodo.jdbc.ide.meta.actions.MountFileAction;
import kodo.jdbc.ide.meta.actions.OpenMappingInfoAction;
import kodo.jdbc.ide.meta.actions.OpenMetaDataAction;
import kodo.jdbc.ide.meta.actions.RecreateMappingAction;
import kodo.jdbc.ide.meta.actions.RemoveMetaDataAction;
import kodo.jdbc.ide.meta.actions.RemoveVisualizeAction;
import kodo.jdbc.ide.meta.actions.RootAction;
import kodo.jdbc.ide.meta.actions.SaveVisualizationImage;
import kodo.jdbc.ide.meta.actions.UnmountFileAction;
import kodo.jdbc.ide.meta.actions.ViewDDL;
import kodo.jdbc.ide.meta.actions.ViewMappingXML;
import kodo.jdbc.ide.meta.actions.ViewMetaDataXML;
import kodo.jdbc.ide.meta.actions.ViewSourceCodeAction;
import kodo.jdbc.ide.meta.actions.VisualizeAction;
import kodo.jdbc.ide.meta.actions.WorkbenchAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.repos.MetaDataListener;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Component that manages the meta data tree.
 *
 */
public class MetaDataExplorer
    implements MetaDataListener, TreeSelectionListener, MouseListener,
    DragGestureListener, DragSourceListener {

    private static final Localizer  _loc = Localizer.forPackage(MetaDataExplorer.class);
    /**
     * Name of the metadata menu.
     */
    public static final String METADATA_MENU =
        _loc.get("meta-menu");

    public static final String VISUALIZATION_MENU =
        _loc.get("visual-menu");

    private final KodoWorkbench _workbench;
    private final MetaDataTreeModel _model;
    private final JPanel _panel;
    private final MetaDataTree _tree;
    private final SMenu _metaMenu;
    private final SMenu _rootMenu;
    /**
     * These are the actions for root selections, in insertion order. Adding and removing lock this
     * list.
     */
    private final List _rootActions = new ArrayList();
    /**
     * These are the actions for metadata selections, including the visualization actions, since
     * both are added through addMenuAction.
     */
    private final List _metaActions = new ArrayList();
    /**
     * This default runs on a double click on a single non-root node. While it is null, double
     * clicks do nothing.
     */
    private WorkbenchAction _meta;
    /**
     * This is set by addRootAction with def true and cleared when that action is removed.
     */
    private RootAction _root;

    public MetaDataExplorer(KodoWorkbench workbench) {
        _workbench = workbench;
        _metaMenu = new SMenu.Pop();
        _rootMenu = new SMenu.Pop();
        // getRepository reads _workbench, so _workbench must be assigned before the model is
        // built.
        _model = new MetaDataTreeModel(getRepository().getDelegate());
        _panel = new XPanel(new GridBagLayout());

        // With BOTH fill and weights of 1, the tree takes all of the panel's space.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        _tree = new MetaDataTree(this, _model);
        IdeUtils.setDefaults(_tree);
        _tree.getSelectionModel().addTreeSelectionListener(this);
        // Discontiguous selection lets several nodes be picked at once. The getSelected methods
        // and the popup actions work on all of them.
        _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.
            DISCONTIGUOUS_TREE_SELECTION);
        _tree.addMouseListener(this);
        // The recognizer calls dragGestureRecognized, which decides whether anything is
        // transferred.
        DragSource.getDefaultDragSource()
            .createDefaultDragGestureRecognizer(_tree,
                DnDConstants.ACTION_COPY_OR_MOVE, this);
        _panel.add(_tree, gbc);
    }


    /**
     * @return All the registered actions for the explorer. Will not
         * return <code>null</code>.
     */
    public WorkbenchAction[] getActions() {
        // Root actions come first, then metadata actions. A new array is built on each call.
        ArrayList actions = new ArrayList();
        actions.addAll(_rootActions);
        actions.addAll(_metaActions);
        return (WorkbenchAction[]) actions.toArray(new
            WorkbenchAction[actions.size()]);
    }

    /**
     * @return if the meta data tree is visible.
     */
    public boolean isVisible() {
        return _tree.isVisible();
    }

    /**
     * Adds optional default actions.
     */

    public void installActions(WorkbenchController bench) {
        // Call order is menu order, since each add appends to both the popup and the main menu.
        // MountFileAction becomes the default root action.
        addRootAction(new MetaWizardAction(bench));
        addRootAction(new MountFileAction(bench), true);
        addRootAction(new UnmountFileAction(bench));
        addRootAction(new ImportMappingAction(bench));
        // OpenMetaDataAction becomes _meta, so a double click opens the metadata. The same key
        // serves as mnemonic and accelerator.
        addMetaDataAction(new OpenMetaDataAction(bench), true,
            VK_D, VK_D);
        addMetaDataAction(new OpenMappingInfoAction(bench), false,
            VK_M, VK_M);

        addMetaDataAction(new AddMappingAction(bench), false,
            VK_N, VK_N);
        addMetaDataAction(new RecreateMappingAction(bench), false);

        addMetaDataAction(new EnhancerAction(bench), false, VK_E, VK_E);

        // Visualization actions share the metadata popup but sit under VISUALIZATION_MENU in the
        // main menu.
        addVisualizationAction(new VisualizeAction(bench), false, VK_I, VK_I);
        addVisualizationAction(new RemoveVisualizeAction(bench), false);
        addVisualizationAction(new SaveVisualizationImage(bench), false);

        // None of the following actions is a default, so _meta stays OpenMetaDataAction.
        addMetaDataAction(new DropMappingAction(bench));
        addMetaDataAction(new RemoveMetaDataAction(bench));
        addMetaDataAction(new BuildSchemaMappingAction(bench));
        addMetaDataAction(new ExportMappingAction(bench));

        // Extras
        addMetaDataAction(new ViewSourceCodeAction(bench));
        addMetaDataAction(new ViewMetaDataXML(bench));
        addMetaDataAction(new ViewMappingXML(bench));
        addMetaDataAction(new ViewDDL(bench));
    }

    /**
     * Return the model for the metadata tree.
     */
    public MetaDataTreeModel getMetaDataTreeModel() {
        return _model;
    }


    /**
     * Return the mapping repository.
     */
    public IdeMappingRepository getRepository() {
        return _workbench.getRepository();
    }


    /**
     * Reload the metadats tree.
     */
    public void reload() {
        _model.reload();
    }

    /**
     * {@inheritDoc}
     */
    public void addedMetaData(ClassMetaData meta) {
        _model.add(meta);
    }

    /**
     * {@inheritDoc}
     */
    public void removedMetaData(ClassMetaData meta) {
        _model.remove(meta);
    }

    /**
     * @return the component that should be placed in a panel when this
     * navigation component is needed.
     */
    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Add an action to be made available for root nodes. The action
     * is not made the default root action.
     */
    public void addRootAction(RootAction action) {
        addRootAction(action, false);
    }

    /**
     * Add an action to be made available for root nodes, with the
     * given flag indicating whether the action is the default action.
     *
     * @param action the action to add
     * @param def whether the action is the default action or not
     */
    public void addRootAction(RootAction action, boolean def) {
        synchronized (_rootActions) {
            _rootActions.add(action);
            // Each root action goes both into the root popup and under METADATA_MENU in the main
            // menu.
            SMenu menu = _rootMenu.addItem(action);
            menu = menu.join(_workbench.getManager().getMenu()
                .get(METADATA_MENU).addItem(action));
            // A later call with def true replaces the default root action.
            if (def)
                _root = action;
        }
        refreshSelection();
    }

    /**
     * Remove an action to be made available for root nodes.
     */
    public void removeRootAction(RootAction action) {
        synchronized (_rootActions) {
            _rootActions.remove(action);
            // The default is cleared when its action is removed, so no removed action stays the
            // default.
            if (_root == action)
                _root = null;
        }
    }

    /**
     * Add an action to be made available for meta data nodes. The
     * action is not made the default metadata action.
     */
    public void addMetaDataAction(MetaDataAction action) {
        addMetaDataAction(action, false);
    }

    /**
     * Add an action to be made available for meta data nodes, with the
     * given flag indicating whether the action is the default action.
     *
     * @param action the action to add
     * @param def whether the action is the default action or not
     */
    public void addMetaDataAction(MetaDataAction action, boolean def) {
        // Integer.MIN_VALUE means no mnemonic and no accelerator.
        addMetaDataAction(action, def, Integer.MIN_VALUE,
            Integer.MIN_VALUE);
    }

    /**
     * Add an action to be made available for meta data nodes, with the
     * given flag indicating whether the action is the default action.
     *
     * @param action the action to add
     * @param def whether the action is the default action or not
     * @param mnemonic The key to use as the mnemonic
     * @param accel The key to use for the accelerator, combined with the
     * system-dependent accelerator key.
     */
    public void addMetaDataAction(MetaDataAction action, boolean def,
        int mnemonic, int accel) {
        addMenuAction(METADATA_MENU, action, def, mnemonic, accel);
    }

    /**
     * Add an action to be made available for visualization.
     */

    public void addVisualizationAction(WorkbenchAction action,
        boolean def) {

        addVisualizationAction(action, def, Integer.MIN_VALUE,
            Integer.MIN_VALUE);

    }
    /**
     * Add an action to be made available for visualization.
     */
    public void addVisualizationAction(WorkbenchAction action,
        boolean def,
        int mnemonic,
        int accel) {

        addMenuAction(VISUALIZATION_MENU, action, def, mnemonic,
            accel);
    }


    private void addMenuAction(String menuName, WorkbenchAction action,
        boolean def, int mnemonic, int accel) {
        synchronized (_metaActions) {
            // Every action, metadata or visualization, goes into the one metadata popup. menuName
            // only picks where it is placed in the main menu.
            SMenu menu = _metaMenu.addItem(action);
            _metaActions.add(action);
            // The Integer.MIN_VALUE sentinel means no key was given. In that case no MNEMONIC_KEY
            // or ACCELERATOR_KEY is set.
            if (mnemonic != Integer.MIN_VALUE)
                action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
            // The accelerator is the key plus the platform menu shortcut modifier, so VK_E gives
            // Ctrl+E on Windows and Linux and Cmd+E on macOS.
            if (accel != Integer.MIN_VALUE)
                action.putValue(Action.ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(accel,
                        Toolkit.getDefaultToolkit().
                            getMenuShortcutKeyMask()));
            SMenu subMenu =
                _workbench.getManager().getMenu().get(menuName);
            // A non-null category nests the item one level deeper, as menuName > category.
            if (action.getCategory() != null)
                subMenu = subMenu.get(action.getCategory());
            menu.join(subMenu.addItem(action));
            // The last action added with def true becomes the default and replaces any earlier
            // one.
            if (def)
                _meta = action;
        }
        // This runs outside the lock so the new action gets its enabled state for the current
        // selection.
        refreshSelection();
    }

    /**
     * Remove an action to be made available for metadata nodes.
     */
    public void removeMetaDataAction(MetaDataAction action) {
        synchronized (_metaActions) {
            _metaActions.remove(action);
            // The default is cleared when its action is removed, so double clicks then do nothing.
            if (_meta == action)
                _meta = null;
        }
    }


    /**
     * {@inheritDoc}
     */
    public void valueChanged(TreeSelectionEvent tse) {
        refreshSelection();
    }

    /**
     * Set action enable states.
     */
    public void refreshSelection() {
        refreshSelection(false);
    }


    /**
     * Set action enable states.
     */
    public void refreshSelection(boolean async) {
        // The same synchronous refresh is handed to an IdeWorker and the method returns at once,
        // without waiting for the enabled states.
        if (async) {
            new IdeWorker() {
                public Object construct() {
                    refreshSelection(false);
                    return null;
                }
            }.start();
            return;
        }

        TreePath[] paths = _tree.getSelectionModel().getSelectionPaths();
        boolean noSelection = paths == null || paths.length == 0;
        boolean root = noSelection || _model.isRoot(paths);

        RootAction rootAction;
        // Each action decides its own enabled state through checkEnabled.
        for (Iterator iter = _rootActions.iterator(); iter.hasNext();) {
            rootAction = (RootAction) iter.next();
            rootAction.checkEnabled();
        }

        Extensions[] metas = getSelectedMetaDatas(false);
        boolean none = metas == null;

        for (Iterator iter = _metaActions.iterator(); iter.hasNext();) {
            WorkbenchAction action = (WorkbenchAction) iter.next();
            action.checkEnabled();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mouseEntered(MouseEvent me) {
    }

    /**
     * {@inheritDoc}
     */
    public void mouseExited(MouseEvent me) {
    }

    /**
     * {@inheritDoc}
     */
    public void mouseReleased(MouseEvent me) {
        // Which mouse event is the popup trigger differs by platform: press on some, release on
        // others. Pressed, released and clicked all check for it.
        if (me.isPopupTrigger()) {
            handleMenu(me);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mouseClicked(MouseEvent me) {
        if (me.isPopupTrigger()) {
            handleMenu(me);
        } else if (me.getClickCount() == 2) {
            handleDoubleClick(me);
        } else if (me.getClickCount() == 1) {
            handleSingleClick(me);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void mousePressed(MouseEvent me) {
        if (me.isPopupTrigger()) {
            handleMenu(me);
        }
    }


    private void handleSingleClick(MouseEvent me) {
    }

    private void handleDoubleClick(MouseEvent me) {
        IdeUtils.setSelectionFromMouse(_tree, me);

        TreePath[] paths = _tree.getSelectionModel().getSelectionPaths();
        if (paths == null || paths.length == 0)
            return;

        // Root selections have no double-click action.
        if (_model.isRoot(paths))
            return;

        // default metadata action
        if (_meta != null && paths.length == 1)
            _meta.actionPerformed(new ActionEvent(this, 0, ""));
    }

    private void handleMenu(MouseEvent me) {
        IdeUtils.setSelectionFromMouse(_tree, me);

        TreePath[] paths = _tree.getSelectionModel().getSelectionPaths();
        if (paths == null || paths.length == 0)
            return;

        JPopupMenu pop;
        // A root selection shows the root popup. Otherwise at least one selected metadata is
        // needed, and with none no popup is shown.
        if (_model.isRoot(paths)) {
            pop = _rootMenu.getPopup();
        } else {
            Extensions[] metas = getSelectedMetaDatas(false);
            if (metas == null || metas.length == 0)
                return;
            pop = _metaMenu.getPopup();
        }

        final JPopupMenu finalPop = pop;
        // Showing is deferred to a later event-dispatch pass, after the tree has finished handling
        // this mouse event.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                finalPop.show(me.getComponent(), me.getX(), me.getY());
            }
        });
    }

    /**
     * Select the given metadata in the tree.
     */
    public void selectMetaData(ClassMetaData meta) {
        // Metadata that is not in the model is ignored.
        DefaultMutableTreeNode node = _model.findMetaData(meta);
        if (node == null)
            return;

        TreePath path = new TreePath(node.getPath());
        // The selection is kept when the current lead path is this node or lies under it, such as
        // a field of the class. A null selection always counts as not a descendant, so the node is
        // then selected.
        if (!path.isDescendant(_tree.getSelectionPath())) {
            _tree.setSelectionPath(path);
            _tree.scrollPathToVisible(path);
        }
    }

    /**
     * Return all selected metadatas.
     *
     * @param children If false, the selected metadata trees will not be
     * searched and the returned array will only contain those metadatas actually
     * selected in the tree.
     * @return An array of all selected metadatas, including metadatas
     * in selected trees. If no metadatas are selected, returns an array
     * with <code>length=0</code>.
     */
    public Extensions[] getSelectedMetaDatas(boolean children) {
        // The set drops duplicates, for example a selected class whose field is also selected when
        // children is true. Iteration order is that of the HashSet, not tree order.
        Set sel = new HashSet();
        TreePath[] paths = _tree.getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected; the result is then an empty
        // array, never null.
        for (int i = 0; paths != null && i < paths.length; i++) {
            Object last = paths[i].getLastPathComponent();
            // Only MetaDataParentNode nodes contribute. Other node types are skipped.
            if (last instanceof MetaDataTreeModel.MetaDataParentNode) {
                MetaDataTreeModel.MetaDataParentNode node =
                    (MetaDataTreeModel.MetaDataParentNode) last;
                Extensions ext = node.getMetaData();
                if (ext != null)
                    sel.add(ext);
                if (children) {
                    Extensions[] childNodes =
                        node.getMetaDataChildren();
                    if (childNodes != null)
                        sel.addAll(Arrays.asList(childNodes));
                }
            }
        }

        for (Iterator it = sel.iterator(); it.hasNext();)
            if (!(it.next() instanceof Extensions))
                it.remove();
        return (Extensions[]) sel.toArray(new Extensions[sel.size()]);
    }

    /**
     * Return all selected field metadatas, optionally including all field
     * metadatas contained within selected classes.
     *
     * @param includeChildren If false, the selected class metadata trees will not
     * be searched for contained field metadata and the returned array will
     * only contain field metadatas actually selected in the tree.
     * @return An array of selected field metadatas. If none are selected,
     * returns an array with <code>length=0</code>.
     */
    public FieldMetaData[] getSelectedFieldMetaDatas(boolean includeChildren) {
        // Only FieldMetaData is kept, in the unspecified order of getSelectedMetaDatas.
        Extensions[] exts = getSelectedMetaDatas(includeChildren);
        ArrayList fmds = new ArrayList(exts.length);
        for (int i = 0; i < exts.length; i++)
            if (exts[i] instanceof FieldMetaData)
                fmds.add(exts[i]);
        return (FieldMetaData[]) fmds.toArray
            (new FieldMetaData[fmds.size()]);
    }

    /**
     * Return all selected class metadatas, optionally including all class
     * metadatas contained within selected packages.
     *
     * @param includeChildren If false, the selected class metadata trees will not
     * be searched for contained class metadata and the returned array will
     * only contain class metadatas actually selected in the tree.
     * @return An array of selected class metadatas. If none are selected,
     * returns an array with <code>length=0</code>.
     */
    public ClassMetaData[] getSelectedClassMetaDatas(boolean includeChildren) {
        // Only ClassMetaData is kept, in the unspecified order of getSelectedMetaDatas.
        Extensions[] exts = getSelectedMetaDatas(includeChildren);
        ArrayList fmds = new ArrayList(exts.length);
        for (int i = 0; i < exts.length; i++)
            if (exts[i] instanceof ClassMetaData)
                fmds.add(exts[i]);
        return (ClassMetaData[]) fmds.toArray
            (new ClassMetaData[fmds.size()]);
    }

    public void dragGestureRecognized(DragGestureEvent event) {
        // The path is the node under the drag origin, which may differ from the current selection.
        Point origin = event.getDragOrigin();
        TreePath path = _tree.getPathForLocation(origin.x, origin.y);
        if (path == null)
            return;

        Transferable transferable = null;
        TreePath[] paths = {path};
        // This reads the selection as it stands, before it is narrowed to the dragged path below.
        Extensions[] metas = getSelectedMetaDatas(false);
        // Only exactly one selected metadata yields data to transfer. With none or several
        // selected, transferable stays null and no drag starts.
        if (metas != null && metas.length == 1) {
            // transfer the kind and name of the single selected metadata
            // as a TypeTransferable
            String name = null;
            String type = null;

            // A class transfers "class" with the described type's fully qualified name, and a
            // field transfers "field" with its name. Any other Extensions type leaves name null,
            // so no drag starts.
            if (metas[0] instanceof ClassMetaData) {
                type = "class";
                name = ((ClassMetaData) metas[0]).getDescribedType().
                    getName();
            } else if (metas[0] instanceof FieldMetaData) {
                type = "field";
                name = ((FieldMetaData) metas[0]).getName();
            }

            if (name != null)
                transferable = new TypeTransferable(type, name);
        }

        // The selection is narrowed to the dragged path even when no drag starts.
        _tree.setSelectionPath(path);
        if (transferable != null)
            TreeNodeDragHelper.dragGestureRecognized(event, _tree, this,
                transferable);
    }

    public void dragEnter(DragSourceDragEvent event) {
    }

    public void dragOver(DragSourceDragEvent event) {
    }

    public void dropActionChanged(DragSourceDragEvent event) {
    }

    public void dragExit(DragSourceEvent event) {
    }

    public void dragDropEnd(DragSourceDropEvent event) {
    }

    ////////////////////////////////////
    // Inner classes
    ////////////////////////////////////

    /**
     * Special tree to handle selection resetting
     */
    static class MetaDataTree extends XTree {

        /**
         * This is true only while a popup-trigger event is being processed; during that time
         * removeSelectionPath is ignored.
         */
        private boolean disableRemoveSelection;
        private final MetaDataExplorer explorer;

        MetaDataTree(MetaDataExplorer explorer, MetaDataTreeModel model) {
            super(model);
            this.explorer = explorer;

            disableRemoveSelection = false;
            // Double clicks run the default metadata action instead of expanding or collapsing,
            // and a triple click toggles the node.
            setToggleClickCount(3);
            setCellRenderer(new MetaTreeCellRenderer());
            // The root stays visible so it can be selected to get the root popup.
            setRootVisible(true);
            installMetaDataActions();
        }

        protected void installMetaDataActions() {
            // select-all action selecting every row of the tree
            String ACTION_SELECT_ALL = "selectAll";
            // Select all covers only visible rows; children of collapsed nodes are not selected.
            // It is bound below to the platform menu shortcut plus A, which is Ctrl+A or Cmd+A.
            getActionMap().put(ACTION_SELECT_ALL, new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    addSelectionInterval(0, getRowCount() - 1);
                }
            });

            // ctrl-A
            getInputMap(JComponent.WHEN_FOCUSED).
                put(KeyStroke.getKeyStroke(VK_A,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                    ACTION_SELECT_ALL);
        }

        protected void processMouseEvent(MouseEvent e) {
            // The trigger is read before super handles the event, because the selection changes
            // happen inside super.
            boolean popup = e.isPopupTrigger();
            try {
                if (popup) {
                    // if we're bringing up a popup, we don't allow any
                    // deselection
                    disableRemoveSelection = true;
                }

                super.processMouseEvent(e);
            }
            finally {
                // This is reset in finally so that an exception in super cannot leave deselection
                // blocked for later clicks.
                disableRemoveSelection = false;
            }
        }

        /**
         * While a popup event is processed, deselection requests are dropped. Right-clicking
         * inside a multi-selection therefore keeps every node selected for the popup's actions.
         */
        public void removeSelectionPath(TreePath path) {
            if (!disableRemoveSelection)
                super.removeSelectionPath(path);
        }
    }

}
