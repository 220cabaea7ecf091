/*
 * Opens the workbench preferences editor on the workbench's own configuration, reachable also
 * through a comma accelerator key.
 */
package kodo.jdbc.ide.meta.actions;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

import kodo.jdbc.ide.configuration.WorkbenchConfigurationTree;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

import serp.util.Localizer;

/**
 * Show the preferences editor.
 *
 */
public class ShowPreferencesAction extends AbstractRootAction
    implements RootAction {

    private static final Localizer _loc = Localizer.forPackage
        (ShowPreferencesAction.class);

    public static final String NAME = _loc.get("showprefs-label");
    private static final Icon ICON = getIcon(ShowPreferencesAction.class);

    public ShowPreferencesAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
        // Binds the comma key as the shortcut for this action.
        setAcceleratorKey(KeyEvent.VK_COMMA);
    }

    public boolean isActionEnabled() {
        return true;
    }

    /**
     * The editor's return value is ignored, so nothing is stored here after the editor closes.
     */
    public void doAction(IdeMappingRepository repos) {
        new WorkbenchConfigurationTree().show(getWorkbench().getManager().
            getFrame(), getWorkbench().getConfig());
    }
}
