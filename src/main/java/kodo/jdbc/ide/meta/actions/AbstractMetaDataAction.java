package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.Extensions;

/**
 * <code>AbstractMetaDataAction</code> takes a set of selected 
 * metadata from a <code>MetaDataExplorer</code> 
 * and performs an operation on the objects.
 */
public abstract class AbstractMetaDataAction
        extends AbstractWorkbenchAction
        implements MetaDataAction
{
    public AbstractMetaDataAction(final String name, 
                                  final Icon icon, 
                                  final WorkbenchController controller)
    {
        super(name, icon, controller);
    }

    public final void safeActionPerformed()
    {
        try {
            // Selected metadata is read fresh from the explorer at run time, so the action sees
            // the selection as it is when it runs.
            doAction(getExplorer().getSelectedMetaDatas(false),
                getExplorer().getRepository());
        }
        finally {
            // The explorer selection is refreshed even when doAction throws, so the tree reflects
            // any partial changes before the error is raised.
            getExplorer().refreshSelection();
        }
    }

    /**
     * Check if this actions should be enabled given the current set of 
     * selected metadata and <code>IdeMappingRepository</code>.
     */
    public final boolean isActionEnabled()
    {
        // This reads the same selection and repository as safeActionPerformed, so enablement and
        // execution agree on their inputs.
        return isEnabled(getExplorer().getSelectedMetaDatas(false),
            getExplorer().getRepository());
    }

    /**
     * Perform this action against the given cmds within the specified
     * repos.
     *
     * @param cmds the selected metadata objects.
     * @param repos the <code>IdeMappingRepository</code> instance containing 
     *              all of the cmds.
     */
    public abstract void doAction(final Extensions[] cmds,
                                  final IdeMappingRepository repos);

    public abstract boolean isEnabled(final Extensions[] cmds,
                                      final IdeMappingRepository repos);
}
