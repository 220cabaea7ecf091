/*
 * Enhances the classes of the selected meta-data through the workbench and then reloads classes;
 * the action is always enabled and is made non-blocking in its constructor.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Enhances the selected classes.
 */
public class EnhancerAction
    extends ClassMetaDataAction {

    private static final Localizer _loc = Localizer.forPackage
        (EnhancerAction.class);

    public static final String NAME = _loc.get("enhancer-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (EnhancerAction.class);

    public EnhancerAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    
        setBlocking(false);
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }

    /**
     * Enhances the given classes.
     */
    public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
        // An empty selection does nothing, so neither enhancement nor a class reload happens.
        if (metas == null || metas.length == 0)
            return;

        getWorkbench().enhance(metas);
        // Reloading follows enhance, so it runs only once enhancement has returned without
        // throwing.
        getWorkbench().reloadClasses();
    }
}
