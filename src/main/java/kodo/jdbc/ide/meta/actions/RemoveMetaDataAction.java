/*
 * Deletes the metadata of each selected class from the repository, one class at a time in
 * selection order, with no confirmation step.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Action to delete meta data information for one or more classes.
 *
 */
public class RemoveMetaDataAction 
	extends ClassMetaDataAction {

	private static final Localizer _loc = Localizer.forPackage
		(RemoveMetaDataAction.class);
	public static final String NAME= _loc.get("removemetadata-label");
	private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (RemoveMetaDataAction.class);

	public RemoveMetaDataAction(WorkbenchController workbench) {
		super(NAME, ICON, workbench);
	}

	public boolean isEnabled(ClassMetaData[] metas, 
		IdeMappingRepository repos) {
		// Always enabled, even for an empty or null selection. In that case doAction does nothing
		// for null and loops zero times for an empty array.
		return true;
	}

	public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
		if (metas == null)
			return;
		for (int i = 0; i < metas.length; i++)
			repos.deleteMetaData(metas[i]);
	}

}
