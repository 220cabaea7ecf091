package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * <code>AbstractRootAction</code> operates on a <code>IdeMappingRepository</code>
 * disregarding any selected metadata.
 */
public abstract class AbstractRootAction
    extends AbstractWorkbenchAction
    implements RootAction
{
    public AbstractRootAction(final String name, 
                              final Icon icon, 
                              final WorkbenchController controller)
    {
        super(name, icon, controller);
    }

    /**
     * The repository comes from the workbench, not the explorer, so the current metadata selection
     * has no effect on this action.
     */
    public final void safeActionPerformed()
    {
        doAction(getRepository());
    }

    /**
     * Perform this action against the given repos.
     */
    public abstract void doAction(final IdeMappingRepository repos);
}
