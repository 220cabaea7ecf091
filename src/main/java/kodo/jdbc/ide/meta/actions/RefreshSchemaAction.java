/*
 * Reloads the database schema through the repository and shows the resulting schema group in the
 * schema explorer.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

/**
 * Action to refresh the current schema.
 *
 */
public class RefreshSchemaAction 
	extends AbstractSchemaRootAction
	implements SchemaRootAction {
	
	private static final Localizer _loc = Localizer.forPackage
		(RefreshSchemaAction.class);
	public static final String NAME = _loc.get("refreshschema-label");
	private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (RefreshSchemaAction.class);

	/**
	 * Constructor.
	 */
	public RefreshSchemaAction(WorkbenchController workbench) {
		super(NAME, ICON, workbench);
	}

	public void doAction(SchemaGroup group) {
		try {
			getRepository().refreshSchema();
		} catch (Exception se) {
			// Any failure, not only an SQL error, is rethrown as an IdeException that carries the
			// cause. The throw also skips the explorer update, so the explorer keeps the old
			// group.
			throw new IdeException(_loc.get
				("refreshschema-sql", se), se);
		}
		getSchemaExplorer().replaceSchemaGroup
			(getRepository().getSchemaGroup());
	}
}
