/*
 * Rebuilds the mappings of the chosen classes through the inherited refresh workflow, but only
 * after the user confirms, and it does not reopen mapping editors afterwards.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Action to recreate the mapping information for one or more classes.
 *
 */
public class RecreateMappingAction 
	extends RefreshMappingAction {
	
	private static final Localizer _loc = Localizer.forPackage
		(RecreateMappingAction.class);
	public static final String NAME = _loc.get("recreatemapping-label");
	private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (RecreateMappingAction.class);

	/**
	 * Constructor.
	 */
	public RecreateMappingAction(WorkbenchController workbench) {
		super(NAME, ICON, workbench);
		// Turned off so the inherited refresh leaves the mapping editors it closed closed.
		setShouldReopenMappings(false);
	}

	public boolean isEnabled(ClassMetaData[] metas, 
		IdeMappingRepository repos) {
		// Offered only when the selected classes already have mappings in the repository.
		return hasMappings(metas, repos);
	}

	public boolean handleTool(MappingTool tool, ClassMetaData[] metas,
		IdeMappingRepository repos) {
		// Declining the prompt returns false before any editor is closed or the tool runs.
		if (!repos.getWorkbench().askYesNo(_loc.get("recreatemapping-warn"), 
			_loc.get("recreatemapping-title"), 
			_loc.get("recreatemapping-yes"), _loc.get("recreatemapping-no"),
			false))
			return false;
		return super.handleTool(tool, metas, repos);
	}
}
