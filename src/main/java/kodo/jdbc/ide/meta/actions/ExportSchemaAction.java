/*
 * Serializes schema tables to an XML file picked by the user. doAction returns quietly if the
 * picker yields no file. Otherwise it adds the tables of the repository's schema group to an
 * XMLSchemaSerializer and writes them.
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
import kodo.jdbc.schema.SchemaSerializer;
import kodo.jdbc.schema.XMLSchemaSerializer;

import serp.util.Localizer;

/**
 * Exports a <code>SchemaGroup</code> to XML.
 */
public class ExportSchemaAction
	extends AbstractSchemaRootAction
    implements SchemaRootAction {

    private static final Localizer _loc = Localizer.forPackage
        (ExportSchemaAction.class);
    
    public static final String NAME = _loc.get("exportschema-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (ExportSchemaAction.class);

    public ExportSchemaAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public void doAction(SchemaGroup group) {
        File file = FilePicker.saveFile(NAME, "", ".schema");
		if (file == null)
			return;

		JDBCConfiguration conf = getWorkbench().getJDBCConfiguration();
		SchemaSerializer ser = new XMLSchemaSerializer(conf);
		// Tables come from the repository's schema group, not from the group argument.
		ser.addTables(getRepository().getSchemaGroup());
		try {
			ser.serialize(file, false, true);
		} catch (IOException ioe) {
            // I/O failures are rethrown as IdeException carrying a localized message with the
            // cause.
            throw new IdeException(_loc.get
                ("exportschema-ioe", ioe), ioe);
		}
    }
}
