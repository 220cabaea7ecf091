package kodo.jdbc.ide.meta.explorer;

import com.belridex.ide.ui.SMenu;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTree;
import com.belridex.ide.util.IdeUtils;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AddRootSchemaAction;
import kodo.jdbc.ide.meta.actions.AddSchemaAction;
import kodo.jdbc.ide.meta.actions.DropSchemaAction;
import kodo.jdbc.ide.meta.actions.EditFKAction;
import kodo.jdbc.ide.meta.actions.EditTableAction;
import kodo.jdbc.ide.meta.actions.ExportSchemaAction;
import kodo.jdbc.ide.meta.actions.ImportSchemaAction;
import kodo.jdbc.ide.meta.actions.RefreshSchemaAction;
import kodo.jdbc.ide.meta.actions.ReverseMappingToolAction;
import kodo.jdbc.ide.meta.actions.WorkbenchAction;
import kodo.jdbc.ide.meta.actions.WriteModSQLAction;
import kodo.jdbc.ide.meta.actions.WriteSQLAction;
import kodo.jdbc.ide.schema.SchemaGroupTreeModel;
import kodo.jdbc.ide.schema.SchemaTreeCellRenderer;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

/**
 * Component that shows the schema group of the workbench as a tree, with
 * actions on the whole group (root actions) and on the selected schema
 * objects (schema actions).
 */
public class SchemaExplorer
    implements TreeSelectionListener
{
    private static final Localizer _loc = Localizer.forPackage
        (SchemaExplorer.class);

    /**
     * Name of the schema menu.
     */
    public static final String MENU = _loc.get ("schema-menu");

    private final KodoWorkbench _workbench;
    private final List _rootActions = new ArrayList ();
    private final List _schemaActions = new ArrayList ();
    private final SMenu _rootMenu = new SMenu.Pop ();
    private final SMenu _schemaMenu = new SMenu.Pop ();
    private SchemaGroup _group;
    private SchemaGroupTreeModel _model;
    private JTree _tree;
    private JPanel _panel;
    /**
     * The schema action run on a double click. The last action added with def true replaces any
     * earlier one.
     */
    private WorkbenchAction _default;

    public SchemaExplorer (KodoWorkbench workbench, SchemaGroup group)
    {
        _workbench = workbench;
        // Only fields are set here. The tree exists only after initialize, so refreshSelection
        // does nothing before then.
        _group = group;
    }

    /**
     * Build the tree over the schema group.
     */
    public void initialize (KodoWorkbench workbench)
    {
        _model = new SchemaGroupTreeModel (_group, null,
            SchemaGroupTreeModel.FK);
        _tree = new XTree (_model);
        IdeUtils.setDefaults (_tree);
        _tree.setCellRenderer (new SchemaTreeCellRenderer ());
        _tree.setRootVisible (true);
        // Expanding or collapsing takes three clicks, which leaves the double click for the
        // default action.
        _tree.setToggleClickCount (3);
        // Several unrelated nodes may be selected at once, so schema actions can act on many
        // objects.
        _tree.getSelectionModel ().setSelectionMode
            (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        _tree.getSelectionModel ().addTreeSelectionListener (this);
        // Both press and release are checked because platforms differ on which event is the popup
        // trigger.
        _tree.addMouseListener (new MouseAdapter ()
        {
            public void mousePressed (MouseEvent me)
            {
                if (me.isPopupTrigger ())
                    showMenu (me);
            }

            public void mouseReleased (MouseEvent me)
            {
                if (me.isPopupTrigger ())
                    showMenu (me);
            }

            public void mouseClicked (MouseEvent me)
            {
                // The default action runs only when the root is not selected, and only if a fresh
                // check finds it enabled.
                if (me.getClickCount () == 2 && _default != null
                    && !isRootSelected ()) {
                    _default.checkEnabled ();
                    if (_default.isEnabled ())
                        _default.actionPerformed (new ActionEvent
                            (SchemaExplorer.this, 0, ""));
                }
            }
        });
        _panel = new XPanel (new GridLayout (1, 1));
        _panel.add (_tree);
    }

    /**
     * Add the default root and schema actions.
     */
    public void installActions (WorkbenchController bench)
    {
        addRootAction (new AddRootSchemaAction (bench));
        addRootAction (new RefreshSchemaAction (bench));
        addRootAction (new WriteSQLAction (bench));
        addRootAction (new WriteModSQLAction (bench));
        addRootAction (new ReverseMappingToolAction (bench));
        addRootAction (new ImportSchemaAction (bench));
        addRootAction (new ExportSchemaAction (bench));

        addSchemaAction (new EditTableAction (bench), true);
        addSchemaAction (new EditFKAction (bench), false);
        addSchemaAction (new AddSchemaAction (bench), false);
        addSchemaAction (new DropSchemaAction (bench), false);
    }

    /**
     * Add an action on the whole schema group, in the root popup and the
     * schema menu.
     */
    public void addRootAction (WorkbenchAction action)
    {
        _rootActions.add (action);
        // The action goes in both the root popup and the workbench's schema menu.
        _rootMenu.addItem (action).join (_workbench.getManager ().getMenu ().
            get (MENU).addItem (action));
        // Enabled state is refreshed at once so that the new action matches the current selection.
        refreshSelection ();
    }

    /**
     * Add an action on the selected schema objects; the default one runs on
     * a double click.
     */
    public void addSchemaAction (WorkbenchAction action, boolean def)
    {
        _schemaActions.add (action);
        _schemaMenu.addItem (action).join (_workbench.getManager ().
            getMenu ().get (MENU).addItem (action));
        if (def)
            _default = action;
        refreshSelection ();
    }

    public JComponent getComponent ()
    {
        return _panel;
    }

    public SchemaGroup getSchemaGroup ()
    {
        return _group;
    }

    /**
     * Show the given schema group instead, and make it the repository's.
     */
    public void replaceSchemaGroup (SchemaGroup group)
    {
        _group = group;
        // The group is set on the repository only when it is not already the repository's group.
        if (_workbench.getRepository ().getSchemaGroup () != group)
            _workbench.getRepository ().setSchemaGroup (group);
        // A new model is built because the old one holds the previous group.
        _model = new SchemaGroupTreeModel (group, null,
            SchemaGroupTreeModel.FK);
        _tree.setModel (_model);
        refreshSelection ();
    }

    /**
     * The schema objects selected in the tree: the group, schemas,
     * tables, columns and foreign keys.
     */
    public Object[] getSchemaObjects ()
    {
        return _model.getSchemaObjects (_tree.getSelectionPaths ());
    }

    private boolean isRootSelected ()
    {
        TreePath[] paths = _tree.getSelectionPaths ();
        // No selection counts as the root being selected. The root menu then shows, and a double
        // click does nothing.
        return paths == null || _model.isRoot (paths);
    }

    public void valueChanged (TreeSelectionEvent tse)
    {
        refreshSelection ();
    }

    /**
     * Set the enabled state of every action.
     */
    public void refreshSelection ()
    {
        // Actions may be added before initialize builds the tree; they are skipped until then.
        if (_tree == null)
            return;
        for (Iterator i = _rootActions.iterator (); i.hasNext ();)
            ((WorkbenchAction) i.next ()).checkEnabled ();
        for (Iterator i = _schemaActions.iterator (); i.hasNext ();)
            ((WorkbenchAction) i.next ()).checkEnabled ();
    }

    private void showMenu (MouseEvent me)
    {
        // The node under the pointer is selected first so that the menu matches the clicked item.
        IdeUtils.setSelectionFromMouse (_tree, me);
        SMenu menu = isRootSelected () ? _rootMenu : _schemaMenu;
        menu.getPopup ().show (me.getComponent (), me.getX (), me.getY ());
    }
}
