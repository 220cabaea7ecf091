/*
 * Opens foreign-key editors for the selected tables or foreign keys. isEnabled accepts a non-empty
 * selection made only of Table and ForeignKey objects. doAction maps each one to a table's editor
 * id, using the owning table for a foreign key.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.FKEditorFactory;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Edit one or more foreign keys.
 */
public class EditFKAction
	extends AbstractSchemaAction
    implements SchemaAction {

    private static final Localizer _loc = Localizer.forPackage
        (EditFKAction.class);
    
    public static final String NAME = _loc.get("editfk-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (EditFKAction.class);

    public EditFKAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public boolean isEnabled(Object[] selected, SchemaGroup group) {
        if (selected == null || selected.length == 0)
            return false;
		// One object of any other type disables the action for the whole selection.
		for (int i = 0; i < selected.length; i++) {
			if (!(selected[i] instanceof Table) &&
				!(selected[i] instanceof ForeignKey))
				return false;
		}
        return true;
    }

    public void doAction(Object[] selected, SchemaGroup group) {
        for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof Table) {
	        	getEditingPane().addEditorById
					("FK$", FKEditorFactory.getEditorId
					 (((Table) selected[i]).getFullName()));
			} else if (selected[i] instanceof ForeignKey) {
				// A foreign key opens the editor of its table, so two keys of one table request
				// the same editor id.
				Table table = ((ForeignKey) selected[i]).getTable();
	        	getEditingPane().addEditorById
					("FK$", FKEditorFactory.getEditorId
					 (table.getFullName()));
			}
		}
    }
}
