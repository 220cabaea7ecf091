/*
 * Action that asks for the DDL SQL view of the selected classes, offered only when the base checks
 * pass and the selection has mappings.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * View DDL SQL for selected mappings.
 *
 */
public class ViewDDL extends AbstractViewAction {

    private static final Localizer _loc = Localizer.forPackage
        (ViewDDL.class);

    private static final Icon ICON = getIcon(ViewDDL.class);
    public static String NAME = _loc.get("viewddl-label");

    public ViewDDL(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
        // Marked non-blocking, unlike the other view actions here, which leave the default.
        setBlocking(false);
    }

    /**
     * Requires both the base enablement and existing mappings for the selection.
     */
    public boolean isEnabled(ClassMetaData[] metas, IdeMappingRepository repos) {
        return super.isEnabled(metas, repos) && hasMappings(metas, repos);
    }

    /**
     * Marker naming the view wanted; each view action here returns its own marker.
     */
    public String getViewType() {
        return "$DDL$";
    }
}
