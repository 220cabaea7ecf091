/*
 * Imports a user-chosen ".schema" file into the workbench repository's schema group. doAction
 * returns quietly if the picker is cancelled, parses with an XMLSchemaParser bound to the JDBC
 * configuration, and wraps any IOException in an IdeException with a localized message.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;
import com.belridex.ide.ui.FilePicker;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaParser;
import kodo.jdbc.schema.XMLSchemaParser;

import serp.util.Localizer;

public class ImportSchemaAction
    extends AbstractSchemaRootAction
    implements SchemaRootAction{

    private static final Localizer _loc = Localizer.forPackage(ImportSchemaAction.class);

    public static final String NAME = _loc.get("importschema-label");

    private static final Icon ICON = getIcon(ImportSchemaAction.class);

    public ImportSchemaAction(WorkbenchController workbench){
        super(NAME, ICON, workbench);
    }

    public void doAction(SchemaGroup group) {
        File file = FilePicker.loadFile(NAME, _loc.get(
            "importschema-filter-desc"), ".schema");
        if (file == null)
            return;

        JDBCConfiguration conf = getWorkbench().getJDBCConfiguration();

        SchemaParser parser = new XMLSchemaParser(conf);
        // Parsed schemas are added to the repository's schema group rather than to a newly created
        // group.
        parser.setSchemaGroup(getRepository().getSchemaGroup());

        // No separate store step follows, so the import ends once the parse completes.
        try {
            parser.parse(file);
        } catch (IOException ioe) {
            throw new IdeException(_loc.get("importschema-ioe", ioe), ioe);
        }
    }
}
