/*
 * Action that asks for the metadata XML view, relying fully on the base class for enablement.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;

import serp.util.Localizer;

/**
 * View metadata XML.
 *
 */
public class ViewMetaDataXML extends AbstractViewAction {

    private static final Localizer _loc = Localizer.forPackage
        (ViewMetaDataXML.class);

    private static final Icon ICON = getIcon(ViewMetaDataXML.class);

    public static final String NAME = _loc.get("viewmetadata-label");

    public ViewMetaDataXML(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    /**
     * Marker naming the metadata-source view; no mapping check applies, unlike the DDL and mapping
     * views.
     */
    public String getViewType() {
        return "$METADATA_SOURCE$";
    }
}
