/*
 * Registers the SchemaExplorer's actions. addRootActions adds the actions for the explorer root,
 * most of them built with the workbench repository and some with the explorer itself.
 * addSchemaActions adds the actions for selected schema elements.
 */
package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.explorer.SchemaExplorer;

/**
 * Schema actions.
 */
public class SchemaActions {
    public static void addRootActions(final KodoWorkbench ide,
        final SchemaExplorer explorer) {
        explorer.addRootAction(new SchemaToolAction(ide.getRepos(), explorer),
            true);
        explorer.addRootAction(new RefreshSchemaAction(ide.getRepos(),
            explorer));
        explorer.addRootAction(new WriteSQLAction(ide.getRepos()));
        explorer.addRootAction(new WriteModSQLAction(ide.getRepos()));
        explorer.addRootAction(new ReverseMappingToolAction(ide.getRepos(),
            explorer));
        explorer.addRootAction(new AddSchemaAction());
        explorer.addRootAction(new ImportSchemaAction(ide.getRepos()));
        explorer.addRootAction(new ExportSchemaAction(ide.getRepos()));
    }

    public static void addSchemaActions(final KodoWorkbench ide,
        final EditingPane editor, final SchemaExplorer exp) {
        // Only the edit-table action gets the true flag. AddSchemaAction is offered both at the
        // root and on schema elements, as separate instances.
        exp.addSchemaAction(new EditTableAction(editor), true);
        exp.addSchemaAction(new EditFKAction(editor));
        exp.addSchemaAction(new AddSchemaAction());
        exp.addSchemaAction(new DropSchemaAction(ide));
    }
}
