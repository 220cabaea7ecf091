package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.SchemaGroup;

/**
 * <code>AbstractSchemaRootAction</code> operates on a <code>SchemaGroup</code>
 * disregarding any selected schema objects.
 *
 */
public abstract class AbstractSchemaRootAction
    extends AbstractWorkbenchAction
    implements SchemaRootAction
{
    public AbstractSchemaRootAction(final String name, 
                                    final Icon icon,
                                    final WorkbenchController controller)
    {
        super(name, icon, controller);
    }

    /**
     * Only the schema explorer's group is passed; any selected schema objects are ignored.
     */
    public final void safeActionPerformed()
    {
        doAction(getSchemaExplorer().getSchemaGroup());
    }

    /**
     * The action is always enabled, whatever is selected; subclasses may override this.
     */
    public boolean isActionEnabled()
    {
        return true;
    }

    /**
     * Perform this action against the given schema group.
     */
    public abstract void doAction(final SchemaGroup group);
}
