/*
 * Menu actions that run the Kodo mapping tool over the selected metadata files, with each nested
 * subclass supplying only its action string. handleFiles binds a new PluginClassLoader to the
 * configuration, asks the user for schema options through MappingToolDialog, runs MappingTool with
 * them, and then closes the writers it received. finished refreshes the folders holding the files,
 * so the results show up in the workspace.
 */
package kodo.jdbc.integration.eclipse;

import java.io.IOException;
import java.io.Writer;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.MappingTool;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import serp.util.Localizer;

/**
 * Abstract base class for menu actions
 */
public abstract class MappingToolAction
    extends AbstractMetadataAction
{
    // message constants
    private static Localizer _loc = Localizer.forPackage(MappingToolAction
        .class);

    /**
     * Return the action string to use with the Kodo mapping tool.
     */
    protected abstract String getAction();

    protected String getErrorString()
    {
        return _loc.get("mapping-error");
    }

    /**
     * Return a writer for the output mapping file. Return null for default.
     */
    protected Writer getMappingWriter(Shell shell)
        throws IOException
    {
        // Subclasses may override this to send mapping output to a file; returning null passes no
        // mapping writer to MappingTool.
        return null;
    }

    /**
     * Refresh the parent containers of the given files.
     */
    protected void finished(IFile[] files)
        throws Exception
    {
        IResource cont;
        // A null array is treated as empty, and each parent is refreshed one level deep so that
        // new or changed sibling files appear.
        for (int i = 0; files != null && i < files.length; i++)
        {
            cont = files[i].getParent();
            if (cont != null)
                cont.refreshLocal(IResource.DEPTH_ONE, null);
        }
    }

    /**
     * Run mapping tool on the given files.
     */
    public void handleFiles(IFile[] files, KodoView view, Shell shell)
        throws Exception
    {
        if (files == null)
            return;

        // create a fresh class loader on each run
        PluginClassLoader loader = new PluginClassLoader();
        // The same loader resolves classes for the configuration and is passed to MappingTool, so
        // both see the same project classpath.
        JDBCConfiguration conf = KodoPreferencePage.getConfiguration();
        conf.setClassResolver(loader);

        Writer mappingWriter = getMappingWriter(shell);

        MappingToolDialog dialog = new MappingToolDialog(shell,
            getDefaultSchemaAction());
        // Cancelling the dialog skips the run entirely.
        if (Window.OK != dialog.open())
            return;

        String sc = dialog.getSchemaAction();
        Writer schemaWriter = dialog.getSchemaWriter();
        Writer sqlWriter = dialog.getSQLWriter();
        boolean ignoreErrors = dialog.getIgnoreErrors();
        boolean dropUnused = dialog.getDropUnused();
        boolean readSchema = dialog.getReadSchema();

        // The single read-schema checkbox value fills three consecutive arguments.
        MappingTool.run(conf, getAction(), getFilePaths(), mappingWriter, sc,
            dropUnused, ignoreErrors, readSchema, readSchema, readSchema,
            false, schemaWriter, sqlWriter, loader);

        // The writers are closed only after run returns.
        if (schemaWriter != null)
            schemaWriter.close();
        if (sqlWriter != null)
            sqlWriter.close();
        if (mappingWriter != null)
            mappingWriter.close();
    }
    
    /**
     * Return the default schemaAction
     */
    protected String getDefaultSchemaAction()
    {
        // Preselected in the dialog for every subclass, including Drop and BuildSchema.
        return "refresh";
    }


    public static class BuildSchema
        extends MappingToolAction
    {
        public String getAction()
        {
            return "buildSchema";
        }
    }

    public static class Drop
        extends MappingToolAction
    {
        public String getAction()
        {
            return "drop";
        }
    }

    public static class Refresh
        extends MappingToolAction
    {
        public String getAction()
        {
            return "refresh";
        }
    }
}
