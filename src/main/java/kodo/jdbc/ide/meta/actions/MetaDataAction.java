package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.Extensions;

/**
 * MetaDataAction is defined to perform actions on MetaData objects
 * from a WorkbenchEditor.
 */
public interface MetaDataAction
    extends WorkbenchAction {

    /**
     * This checks the metas and the repository to verify whether or not
     * this action should be enabled. It is convention that the action should
     * be disabled if neither metas nor the repository warrants it's execution.
     *
     * @param metas the selected meta objects.
     */
    boolean isEnabled(Extensions[] metas, IdeMappingRepository repos);

    /**
     * Executes the action on the given set of selected meta objects.
     *
     * @param metas the selected meta objects.
     */
    void doAction(Extensions[] metas, IdeMappingRepository repos);
}
