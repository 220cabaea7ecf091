package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.SchemaGroup;

/**
 * <code>AbstractSchemaAction</code> takes one or more <code>Object</code> 
 * selections from a <code>SchemaExplorer</code> and performs an operation
 * on them.
 */
public abstract class AbstractSchemaAction
    extends AbstractWorkbenchAction
    implements SchemaAction
{
    public AbstractSchemaAction(final String name, 
                                final Icon icon, 
                                final WorkbenchController controller)
    {
        super(name, icon, controller);
    }

    public final void safeActionPerformed()
    {
        // Schema objects and group are read from the schema explorer at run time; no refresh
        // follows, unlike the metadata actions.
        doAction(getSchemaExplorer().getSchemaObjects(),
            getSchemaExplorer().getSchemaGroup());
    }

    /**
     * Check if this actions should be enabled given the current selection of 
     * <code>Object</code>s.
     */
    public final boolean isActionEnabled()
    {
        // This reads the same inputs as safeActionPerformed, so subclasses decide enablement on
        // exactly what doAction will receive.
        return isEnabled(getSchemaExplorer().getSchemaObjects(), 
            getSchemaExplorer().getSchemaGroup());
    }

    /**
     * Perform this action against the given selection
     *
     * @param selected the selected <code>Objects</code>
     */
    public abstract void doAction(final Object[] selected, 
                                  final SchemaGroup group);
    
    /** 
     * Allows activation controls to determine if the command is enabled.
     */
    public abstract boolean isEnabled(final Object[] selected, 
                                      final SchemaGroup group);
}
