/*
 * Opens a table editor for each selected table, keyed by the table's full name; the action is
 * enabled only when the selection is non-empty and every object is a Table.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.TableEditorFactory;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Edit one or more database tables.
 */
public class EditTableAction
	extends AbstractSchemaAction
    implements SchemaAction {

    private static final Localizer _loc = Localizer.forPackage
        (EditTableAction.class);
    
    public static final String NAME = _loc.get("edittable-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (EditTableAction.class);

    public EditTableAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    /**
     * Null and empty selections both disable the action.
     */
    public boolean isEnabled(Object[] selected, SchemaGroup group) {
        if (selected == null || selected.length == 0)
            return false;
		for (int i = 0; i < selected.length; i++) {
			if (!(selected[i] instanceof Table))
				return false;
		}
        return true;
    }

    public void doAction(Object[] selected, SchemaGroup group) {
        for (int i = 0; i < selected.length; i++) {
			// The type check keeps doAction from failing on non-table objects when called without
			// isEnabled; such objects are skipped.
			if (selected[i] instanceof Table) {
	        	getEditingPane().addEditorById
					("TABLE$", TableEditorFactory.getEditorId
					 (((Table) selected[i]).getFullName()));
			}
		}
    }
}
