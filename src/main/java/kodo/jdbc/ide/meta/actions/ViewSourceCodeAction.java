/*
 * Action that asks for the Java source view of a selected class, with multi-selection turned off.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;

import serp.util.Localizer;

/**
 * View the Java source code of the selected class.
 *
 */
public class ViewSourceCodeAction extends AbstractViewAction {

    private static final Localizer _loc = Localizer.forPackage
        (ViewSourceCodeAction.class);

    public static final String NAME = _loc.get("viewsource-label");
    private static final Icon ICON = getIcon(ViewSourceCodeAction.class);

    public ViewSourceCodeAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
        // Cleared so the action is set up for a single selected class rather than a
        // multi-selection.
        this.setAllowsMulti(false);
    }

    /**
     * Marker naming the Java source view this action requests.
     */
    public String getViewType() {
        return "$JAVA_SOURCE$";
    }
}
