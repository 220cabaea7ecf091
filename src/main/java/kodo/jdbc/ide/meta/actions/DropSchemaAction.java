/*
 * Removes one selected schema object from its owning container after the user confirms. isEnabled
 * allows exactly one selected object. doAction repeats that check, asks a yes/no question naming
 * the object, then picks the removal by the object's type.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * Drops objects from a <code>SchemaGroup</code>.
 */
public class DropSchemaAction
    extends AbstractSchemaAction
    implements SchemaAction {

    private static final Localizer _loc = Localizer.forPackage
        (DropSchemaAction.class);
    
    public static final String NAME = _loc.get("dropschema-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (DropSchemaAction.class);

    public DropSchemaAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public boolean isEnabled(Object[] objects, SchemaGroup group) {
        if (objects == null || objects.length != 1)
            return false;
        return true;
    }

    public void doAction(Object[] objects, SchemaGroup group) {
        // Repeats the single-selection rule so a call that bypasses isEnabled still removes at
        // most one object.
        if (objects.length != 1)
            return;

        if (!getWorkbench().askYesNo(_loc.get("dropschema-verify", objects[0]),
            _loc.get("dropschema-verify-title"),
            _loc.get("dropschema-verify-yes"),
            _loc.get("dropschema-verify-no")))
            return;

        Object obj = objects[0];
        // Schemas leave the group, tables leave their schema, and columns and foreign keys leave
        // their table; any other type is confirmed but left untouched.
        if (obj instanceof Schema)
            group.removeSchema((Schema) obj);
        else if (obj instanceof Table)
            ((Table) obj).getSchema().removeTable((Table) obj);
        else if (obj instanceof Column)
            ((Column) obj).getTable().removeColumn((Column) obj);
        else if (obj instanceof ForeignKey)
            ((ForeignKey) obj).getTable().removeForeignKey((ForeignKey) obj);
    }
}
