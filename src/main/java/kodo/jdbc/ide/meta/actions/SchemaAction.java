package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.schema.SchemaGroup;

/**
 * An action on the objects selected in the schema explorer.
 */
public interface SchemaAction
    extends WorkbenchAction {

    /**
     * Whether the action applies to the given selected schema objects.
     */
    public boolean isEnabled (Object[] selected, SchemaGroup group);

    /**
     * Perform the action on the given selected schema objects.
     */
    public void doAction (Object[] selected, SchemaGroup group);
}
