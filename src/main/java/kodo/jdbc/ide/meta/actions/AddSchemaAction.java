/*
 * Adds a table to the single schema selected in the schema explorer. doAddition holds the prompt
 * and insert logic and is shared with AddRootSchemaAction, which passes the group and true to add
 * a schema instead. The boolean picks the prompt text, the icon and how the target is cast.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.IconManager;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.schema.SchemaSelect;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

public class AddSchemaAction
       extends AbstractSchemaAction
       implements SchemaAction
{
    private static final Localizer _loc 
        = Localizer.forPackage(AddSchemaAction.class);

    public static final String NAME = _loc.get("addschema-label");
    
    private static final Icon ICON = AbstractWorkbenchAction.getIcon(
        AddSchemaAction.class);
    
    public AddSchemaAction(WorkbenchController workbench)
    {
	    super(NAME, ICON, workbench);
    }

    public boolean isEnabled(final Object[] objects, final SchemaGroup group)
    {
        // Enabled only for exactly one selected object, and only when it is a Schema; multiple
        // selections or a selected table disable it.
        if(objects == null || objects.length != 1) 
            return false;
        
        if(!(objects[0] instanceof Schema))
            return false;

        return true;
    }

    public void doAction(final Object[] objects, final SchemaGroup group)
    {
         // false routes to the table branch, so the selected schema receives the new table.
         doAddition(false, objects[0], getWorkbench());
    }

    /**
     * Prompt for a name and add a schema to the given group, or a table
     * to the given schema.
     */
    protected static void doAddition(final boolean schemaGroup, 
        final Object target, final KodoWorkbench work)
    {
         // Icons are loaded from resources next to SchemaSelect, so "schema.gif" and "table.gif"
         // must exist there.
         IconManager icons = IconManager.forClass(SchemaSelect.class);
         String sub = schemaGroup ? _loc.get("addschema-schema") :
              _loc.get("addschema-table");
         Icon icon = icons.getIcon(schemaGroup ? "schema.gif" : "table.gif");

	 String name = (String) Dialogs.showInputDialog(work.getManager().getFrame(),
            _loc.get("addschema-msg", sub), _loc.get("addschema-title", sub),
             JOptionPane.QUESTION_MESSAGE, icon, null, null);

	 // A null name adds nothing, leaving the group or schema unchanged.
	 if(name == null) 
	       return;

         // The target is cast by the flag alone: true needs a SchemaGroup and false a Schema, and
         // a mismatched pair fails with ClassCastException.
         if(schemaGroup)
             ((SchemaGroup)target).addSchema(name);
         else 
             ((Schema)target).addTable(name);
    }
}
