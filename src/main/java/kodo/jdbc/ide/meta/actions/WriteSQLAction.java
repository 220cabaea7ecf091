/*
 * Writes SQL that creates the repository's whole schema into a .sql file the user picks. doAction
 * gives the repository's schema group to SchemaTool as its database group and attaches a
 * PrintWriter on the file as the script writer. It then calls createDB so the statements land in
 * the file. Progress is shown around the work, and any exception is rethrown as an IdeException
 * carrying a localized message.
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
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;

import serp.util.Localizer;

/**
 * Action to write SQL CREATE statements for the selected schema.
 *
 **/
public class WriteSQLAction
    extends AbstractSchemaRootAction
    implements SchemaRootAction {
    private static final Localizer _loc = Localizer.forPackage
        (WriteSQLAction.class);

    public static final String NAME = _loc.get("writesql-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
            (WriteSQLAction.class);

    /**
     * Constructor.
     *
     * @param workbench The controller for this workbench session.
     */
    public WriteSQLAction(WorkbenchController workbench) {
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
        // Cancelling the picker returns before progress starts, so no progressEnd is needed.
        if (file == null)
            return;

        try {
            getWorkbench().progress
                (NAME, 0, Integer.MAX_VALUE);

            OutputStream os =
                new BufferedOutputStream(new FileOutputStream(file));
            PrintWriter writer = new PrintWriter(os);

            SchemaTool tool = new SchemaTool(getWorkbench().
                getJDBCConfiguration());
            tool.setScriptWriter(writer);
            tool.setDBSchemaGroup(getRepository().getSchemaGroup());

            tool.createDB();

            // Flushing the writer first moves its buffered characters into the stream before the
            // stream is flushed and closed.
            writer.flush();
            os.flush();
            os.close();
        } catch (Exception e) {
            throw new IdeException(_loc.get("writesql-error", e), e);
        } finally {
            getWorkbench().progressEnd();
        }
    }
}
