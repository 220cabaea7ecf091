/*
 * Validates the editor's configuration component in an IdeWorker. It shows a confirmation dialog
 * when validateConfiguration returns normally and reports a RuntimeException through the IDE
 * manager; the status task passed in is marked done in every case.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.IdeWorker;
import com.belridex.ide.util.StatusTask;

import javax.swing.JOptionPane;

/**
 * Validates a configuration. Shows a confirmation message on success
 * and reports an error otherwise.
 */
class ValidationWorker
    extends IdeWorker {
    private final StatusTask task;
    private final ConfigurationEditor editor;

    ValidationWorker(ConfigurationEditor editor, StatusTask task) {
        this.editor = editor;
        this.task = task;
    }

    public Object construct() {
        try {
            editor._configuration.validateConfiguration();
            // The same localized string is used for both the dialog title and its message.
            Dialogs.showMessageDialog(editor._ide.getManager().getFrame(),
                ConfigurationEditor._loc.get("editor-validated"),
                ConfigurationEditor._loc.get("editor-validated"),
                JOptionPane.PLAIN_MESSAGE);
        } catch (RuntimeException re) {
            // Only RuntimeExceptions are reported here; any other throwable still ends the status
            // task in the finally block but propagates out of construct.
            editor._ide.getManager().raiseError(ConfigurationEditor._loc.get
                ("editor-validation"), re);
        } finally {
            task.done();
        }

        // The worker runs only for its side effects and returns no result.
        return null;
    }
}
