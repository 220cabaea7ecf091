/*
 * Offers the mapping refresh behaviour it inherits only for selections in which no class yet has
 * mapping info. Its name and icon come from the package's localized strings and a class-named
 * image.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * <code>AddMappingAction</code> allows ClassMetaData without mappings to 
 * have mappings added to them.
 */
public class AddMappingAction
        extends RefreshMappingAction
{
    private static final Localizer _loc 
        = Localizer.forPackage(AddMappingAction.class); 

    public static final String NAME = _loc.get("addmapping-label");

    private static final Icon ICON = AbstractWorkbenchAction.getIcon(
        AddMappingAction.class);

    public AddMappingAction(final WorkbenchController controller)
    {
        super(NAME, ICON, controller);
    }

    public boolean isEnabled(final ClassMetaData[] cmds, 
        final IdeMappingRepository repos)
    {
       
	    // An empty selection disables the action.
	    if(cmds == null || cmds.length == 0)
	        return false;

	    // A single mapped class disables the whole selection; with three selected and one already
	    // mapped, the loop returns false at that one.
	    for(int i = 0; i < cmds.length; i++)
            if(getWorkbench().getRepository().hasMappingInfo(cmds[i]))
                return false;

        return true;
    }
}
