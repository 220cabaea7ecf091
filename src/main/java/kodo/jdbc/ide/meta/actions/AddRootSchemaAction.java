/*
 * Adds a new schema to the schema explorer's current group, regardless of which schema objects are
 * selected. It is always enabled, as AbstractSchemaRootAction returns true.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

public class AddRootSchemaAction
    extends AbstractSchemaRootAction
    implements SchemaRootAction
{
    private static final Localizer _loc 
        = Localizer.forPackage(AddRootSchemaAction.class);

    public static final String NAME = _loc.get("addschema-label");
    
    private static final Icon ICON = AbstractWorkbenchAction.getIcon(
        AddRootSchemaAction.class);
    
    public AddRootSchemaAction(WorkbenchController workbench)
    {
        super(NAME, ICON, workbench);
    }

    public void doAction(final SchemaGroup group)
    {
         // Passing true makes the prompt ask for a schema name and adds the result to the group
         // itself.
         AddSchemaAction.doAddition(true, group, getWorkbench());
    }
}
