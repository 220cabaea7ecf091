/*
 * Gathers the files from the latest structured selection and, when the action runs, passes them to
 * the subclass's handleFiles together with the output view and shell, then calls finished.
 * selectionChanged has to run before run, because it fills _files, which run, getFiles and
 * getFilePaths all read; dispose clears it again. A failure in either step is written to the
 * view's output log and to the plugin error log under the subclass's error string. Once a view
 * exists, the completion message is logged whether the steps succeed or fail.
 */
package kodo.jdbc.integration.eclipse;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

import serp.util.Localizer;

/**
 *  Base action that operates on the selected files.
 */
abstract class AbstractMetadataAction extends AbstractAction {
    /**
     * Cached Class used for the localizer lookup, filled by loadClass the first time it is needed.
     */
    static Class classAbstractMetadataAction;
    private static Localizer _loc = Localizer.forPackage((classAbstractMetadataAction == null ? (classAbstractMetadataAction =
                                                                                                    loadClass
                                                                                                        ("kodo.jdbc.integration.eclipse.AbstractMetadataAction")) :
                                                         classAbstractMetadataAction));
    /**
     * Null when the selection is missing, not structured or empty; an empty array when the
     * selection held no IFile entries.
     */
    private IFile[] _files;

    protected abstract void handleFiles(IFile[] resources, KodoView view,
    Shell shell) throws Exception;

    protected abstract String getErrorString();

    /**
     * Called only after handleFiles returns normally; the default does nothing.
     */
    protected void finished(IFile[] files) throws Exception {
    }

    public void run(IAction action) {
        // With no selection, run returns at once and logs nothing, not even the completion
        // message.
        if (_files == null) {
            return;
        }

        // ensure we have a kodo view to write our results to
        KodoPlugin.getActivePage();
        KodoView view = getView();

        // Without a view there is no output log to write to, so the user gets an error dialog
        // instead.
        if (view == null) {
            error(_loc.get("action.noview.title") /* title */ , _loc.get("action.noview.msg")
                  /* message */);

            return;
        }

        try {
            handleFiles(_files, view, getShell());
            finished(_files);
        } catch (Throwable t) {
            view.getOutputLog().error(getErrorString(), t);
            KodoPlugin.getDefault().getPluginLog(IStatus.ERROR).fatal(getErrorString(), t);
        } finally {
            // Runs after success and after failure alike.
            view.getOutputLog().info(_loc.get("action.done"));
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        if ((selection == null) || !(selection instanceof IStructuredSelection)) {
            _files = null;

            return;
        }

        IStructuredSelection sel = (IStructuredSelection) selection;

        if (sel.size() <= 0) {
            _files = null;

            return;
        }

        Collection files = new LinkedList();
        Iterator i = sel.iterator();

        while (i.hasNext()) {
            Object file = i.next();

            // Entries that are not IFile are dropped, so a selection holding none yields an empty
            // array; run then calls handleFiles with zero files.
            if (file instanceof IFile) {
                files.add(file);
            }
        }

        _files = (IFile[]) files.toArray(new IFile[files.size()]);
    }

    public void dispose() {
        _files = null;
        super.dispose();
    }

    /**
     * Returns the paths in selection order, so two selected files give two absolute paths in the
     * same order.
     */
    protected String[] getFilePaths() {
        File[] files = getFiles();

        if (files == null) {
            return new String[0];
        }

        String[] paths = new String[files.length];

        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();

        return paths;
    }

    protected File[] getFiles() {
        if (_files == null) {
            return new File[0];
        }

        File[] files = new File[_files.length];

        // getLocation gives the file's place in the local file system rather than its workspace
        // path.
        for (int i = 0; i < _files.length; i++)
            files[i] = ((IResource) _files[i]).getLocation().toFile();

        return files;
    }

    /**
     *  Load and return the given class.
     */
    static Class loadClass(String className) {
        // Rethrows as an Error so that static field initializers can call this without handling a
        // checked exception.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
