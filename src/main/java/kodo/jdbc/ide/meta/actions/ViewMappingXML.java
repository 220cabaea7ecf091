/*
 * Action that asks for the mapping XML view of the selected classes, enabled only when the base
 * checks pass and mappings exist.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * View mapping XML.
 *
 */
public class ViewMappingXML extends AbstractViewAction {

    private static final Localizer _loc = Localizer.forPackage
        (ViewMappingXML.class);

    private static final Icon ICON = getIcon(ViewMappingXML.class);

    public static final String NAME = _loc.get("viewmapping-label");

    public ViewMappingXML(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    /**
     * Adds a mapping check on top of the base enablement, as `ViewDDL` does.
     */
    public boolean isEnabled(ClassMetaData[] metas, IdeMappingRepository repos) {
        return super.isEnabled(metas, repos) && hasMappings(metas, repos);
    }

    /**
     * Marker naming the mapping-source view this action requests.
     */
    public String getViewType() {
        return "$MAPPING_SOURCE$";
    }
}
