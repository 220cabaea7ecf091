/*
 * Opens the configuration tree editor on the workbench's current JDBC configuration. It writes
 * that configuration back and saves it only when the editor reports acceptance.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.configuration.KodoConfigurationTree;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

import serp.util.Localizer;

/**
 * Brings up the Kodo configuration editor.
 *
 */
public class ShowJDOConfigurationAction
    extends AbstractRootAction implements RootAction {

    private static final Localizer _loc = Localizer.forPackage
        (ShowJDOConfigurationAction.class);

    public static final String NAME = _loc.get("showjdoconf-label");
    private static final Icon ICON = getIcon(ShowJDOConfigurationAction.class);

    public ShowJDOConfigurationAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public boolean isActionEnabled() {
        return true;
    }

    /**
     * `repos` is not used; the configuration comes from the workbench.
     */
    public void doAction(IdeMappingRepository repos) {
        JDBCConfiguration conf = getWorkbench().getJDBCConfiguration();

        KodoWorkbench bench = getWorkbench();
        // `show` blocks on the editor and returns a flag; a false result leaves the workbench
        // untouched and nothing is saved.
        if (new KodoConfigurationTree().show(bench.getManager().getFrame(),
            conf)) {
            // The same `conf` object that was handed to the editor is set back before saving.
            bench.setJDBCConfiguration(conf);
            bench.saveJDBCConfiguration();
        }
    }
}
