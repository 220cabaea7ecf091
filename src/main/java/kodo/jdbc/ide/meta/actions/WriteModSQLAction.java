/*
 * Writes the statements that would bring the database schema in line with the repository's schema
 * into a .sql file the user picks. doAction asks for a file and builds a schema group from the
 * JDBC configuration with SchemaGenerator. SchemaTool then compares that group with the
 * repository's group and sends its output to the file through a script writer. Progress reporting
 * brackets the work, and any failure becomes an IdeException.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;
import com.belridex.ide.ui.FilePicker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;

import serp.util.Localizer;

/**
 * Action to write the SQL that brings the database schema in line with
 * the repository's schema.
 *
 **/
public class WriteModSQLAction
    extends AbstractSchemaRootAction
    implements SchemaRootAction {
    private static final Localizer _loc = Localizer.forPackage
        (WriteModSQLAction.class);

    public static final String NAME = _loc.get("writemodsql-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
            (WriteModSQLAction.class);

    /**
     * Constructor.
     *
     * @param workbench The controller for this workbench session.
     */
    public WriteModSQLAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
        setBlocking(false);
    }

    /**
     * Overridden action method.
     *
     * @param sg The schema group containing the schema to perform
     * the action upon.
     */
    public void doAction(SchemaGroup sg) {
        File file = FilePicker.saveFile(NAME, "", ".sql");
        // A null file means the picker was dismissed; returning here, before progress starts,
        // keeps progressEnd from running without a matching progress call.
        if (file == null)
            return;

        try {
            getWorkbench().progress
                (NAME, 0, Integer.MAX_VALUE);

            SchemaGenerator gen =
                new SchemaGenerator(getWorkbench().getJDBCConfiguration());
            gen.generateSchemas();

            OutputStream os =
                new BufferedOutputStream(new FileOutputStream(file));
            PrintWriter writer = new PrintWriter(os);

            SchemaTool tool = new SchemaTool(getWorkbench().
                getJDBCConfiguration());
            tool.setScriptWriter(writer);
            tool.setSchemaGroup(getRepository().getSchemaGroup());
            // The repository's group is set as the schema to reach and the generated group as the
            // database side.
            tool.setDBSchemaGroup(gen.getSchemaGroup());

            tool.refresh();

            // The PrintWriter buffers its own characters, so it must be flushed before the stream,
            // or the tail of the script never reaches the file.
            writer.flush();
            os.flush();
            os.close();
        } catch (Exception ioe) {
            throw new IdeException(_loc.get("writemodsql-error", ioe), ioe);
        } finally {
            getWorkbench().progressEnd();
        }
    }
}
