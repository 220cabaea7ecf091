package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.actions.UpdateAction;
import com.borland.primetime.ide.Browser;
import com.belridex.ide.ui.ExceptionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Localizer;

/**
 * An action of the plug-in run on the active browser: the configuration
 * is checked first, and failures are shown rather than passed to the IDE.
 */
public abstract class SafeBrowserAction
    extends UpdateAction {

    private static final Localizer _loc = Localizer.forPackage
        (SafeBrowserAction.class);

    public SafeBrowserAction (KodoTools tools, String name, char mnemonic,
        String shortText, Icon icon, String longText, String tip) {
        // Only the short text goes to the superclass; the other texts are set as standard Action
        // values.
        super (shortText);
        putValue (NAME, name);
        // Action values are objects, so the mnemonic char is boxed as its integer code.
        putValue (MNEMONIC_KEY, new Integer (mnemonic));
        putValue (SMALL_ICON, icon);
        putValue (LONG_DESCRIPTION, longText);
        putValue (SHORT_DESCRIPTION, tip);
    }

    public void actionPerformed (ActionEvent event) {
        Browser browser = Browser.getActiveBrowser ();
        try {
            // The configuration is checked before any work; a failure here means perform(Browser)
            // never runs.
            checkRun (ConfigurationPage.getConfiguration ());
        } catch (Exception e) {
            // The failed check goes to the two-argument perform, not to the error dialog.
            perform (browser, e);
            return;
        }
        try {
            perform (browser);
        } catch (Exception e) {
            // Work failures are logged and shown in a dialog, never rethrown into the IDE.
            JBLog.log (e.toString (), e);
            ExceptionPanel.showErrorDialog (browser, _loc.get ("action-error",
                getShortText ()), e);
        }
    }

    /**
     * Check that the configuration may run the action: its licence must
     * allow the tools.
     */
    public void checkRun (JDBCConfiguration config)
        throws Exception {
        // Any exception thrown here stops the action before it starts.
        config.getLicense ().assertCapabilities (512);
    }

    /**
     * Called when {@link #checkRun} fails: logs why and opens the
     * configuration.
     */
    public void perform (Browser browser, Exception e) {
        JBLog.log (e.toString ());
        // Opens the configuration with the reason, so the user can correct it.
        Actions.CONFIGURE_KODO_ACTION.perform (browser, e);
    }

    /**
     * Do the action's work.
     */
    public abstract void perform (Browser browser)
        throws Exception;
}
