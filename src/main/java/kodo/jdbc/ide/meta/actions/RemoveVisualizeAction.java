/*
 * Removes the selected classes from the mapping visualization by passing the whole selection at
 * once to the workbench's visualization editor factory.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Action to remove one or more classes from the mapping visualization.
 *
 */
public class RemoveVisualizeAction 
	extends ClassMetaDataAction {
	
	private static final Localizer _loc = Localizer.forPackage
		(RemoveVisualizeAction.class);
	public static final String NAME = _loc.get("removevisualize-label");
	private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (RemoveVisualizeAction.class);

	/**
	 * Constructor.
	 */
	public RemoveVisualizeAction(WorkbenchController workbench) {
		super(NAME, ICON, workbench);
	}

	public boolean isEnabled(ClassMetaData[] metas, 
		IdeMappingRepository repos) {
		// Always enabled, whatever the selection. doAction ignores a null selection, while an
		// empty array is still passed to the factory.
		return true;
	}

	public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
		if (metas == null)
			return;
		getWorkbench().getVisualizationEditorFactory().
			removeFromEditor(metas);
	}
}
