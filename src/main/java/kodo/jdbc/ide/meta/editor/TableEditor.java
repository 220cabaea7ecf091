package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.Validator;

import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.ide.Icons;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.schema.TableComponent;
import kodo.jdbc.schema.Table;

public class TableEditor 
    implements Editor, Validator, Dirty
{
    private static final IconManager _icon = Icons.getSchema ();

    private final KodoWorkbench _workbench;
    private final DirtyAdapter _dirty;
    private final Table _table;
    private final TableEditorFactory _factory;
    private JComponent _component;
    private TableComponent _tableComponent;

    public TableEditor (KodoWorkbench workbench, Table table, TableEditorFactory factory)
    {
        _workbench = workbench;
        _table = table;
        _factory = factory;
        _dirty = new DirtyAdapter (this);
    }

    /**
     * The dirty state has changed.
     */
    public void setDirty (boolean dirty)
    {
        _dirty.setDirty (dirty);
    }

    /**
     * Return whether the editor is dirty or not.
     */
    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }
	
    /**
     * Add a {@link DirtyListener}.
     */
    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    /**
     * Remove a {@link DirtyListener}.
     */
    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }

    /////// Editor interface methods ////////

    /**
     * Return the {@link Component} to display when this editor is active.
     */
    public JComponent getComponent ()
    {
        // The view is built lazily on first request, so the table component exists only after this
        // runs.
        if (_component == null)
            buildComponent ();

        return _component;
    }

    /**
     * Return the {@link EditorFactory} that produced this editor.
     */
    public EditorFactory getFactory ()
    {
        return _factory;
    }

    /**
     * Return a unique identifier for this {@link Editor} instance.
     * Must not return <code>null</code>.
     */
    public String getId ()
    {
        // Uses the full table name, which TableEditorFactory.getEditor looks up again after
        // removing the prefix.
        return TableEditorFactory.ID_PREFIX + _table.getFullName ();
    }

    /**
     * Return an {@link Icon} for this {@link Editor} to display.
     */
    public Icon getIcon ()
    {
        return _icon.getIcon ("table.gif");
    }

    /**
     * Return a label for this {@link Editor} to display.
     */
    public String getLabel ()
    {
        return _table.getFullName ();
    }

    /**
     * Notification when the containing {@link EditingPane} activates
     * this {@link Editor}.
     */
    public void notifyActivate () { }

    /**
     * Notification when the containing {@link EditingPane} closes
     * this {@link Editor}.
     */
    public void notifyClose () { }

    /////// Validator interface methods ///////

   // interface Validator
    /**
     * Perform validation and report any validation problems to the
     * Workbench.
     */
    public void doValidation ()
    {
        // Relies on getComponent having been called first; before that the table component is
        // null.
        _tableComponent.doValidation ();
    }

    public void save ()
    {
        // The dirty flag is cleared before the schema save, so it stays clear even if saveSchema
        // throws.
        _tableComponent.setValues ();
        setDirty (false);
        // Saves the whole schema through the repository, not just this table.
        _workbench.getRepository ().saveSchema ();
    }

    private void buildComponent ()
    {
        // A 1x1 grid makes the table component fill the panel inside the scroll pane.
        JPanel panel = new XPanel (new GridLayout (1, 1));
        _tableComponent = new TableComponent (_table);
        // Managed as soon as it is created, so every later edit marks this editor dirty.
        _dirty.manage (_tableComponent);
        panel.add (_tableComponent.getComponent ());

        _component = new XScrollPane (panel,
            XScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            XScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public ContextPane getContextPane ()
    {
        return null;
    }
}
