package kodo.jdbc.integration.eclipse;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 *  Base of the plugin's menu actions: keeps the workbench window the
 *  action was installed in.
 */
abstract class AbstractAction implements IWorkbenchWindowActionDelegate {
    /**
     * Null before init and after dispose.
     */
    private IWorkbenchWindow _window;

    public void init(IWorkbenchWindow window) {
        _window = window;
    }

    public void dispose() {
        _window = null;
    }

    /**
     *  Return the shell of the action's window, or null if none.
     */
    protected Shell getShell() {
        // Callers must accept a null shell before init or after dispose.
        return (_window == null) ? null : _window.getShell();
    }

    /**
     *  Return the plugin's view, shown if needed; null if there is none.
     */
    protected KodoView getView() {
        return KodoView.getView();
    }

    /**
     *  Show an error dialog.
     */
    protected void error(String title, String msg) {
        // Before init or after dispose the dialog gets a null parent shell.
        MessageDialog.openError(getShell(), title, msg);
    }
}
