package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.schema.SchemaGroup;

/**
 * An action on the whole schema group of the schema explorer.
 */
public interface SchemaRootAction
    extends WorkbenchAction {

    /**
     * Perform the action on the given schema group.
     */
    public void doAction (SchemaGroup group);
}
