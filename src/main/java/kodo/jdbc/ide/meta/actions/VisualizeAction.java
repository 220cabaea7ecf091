/*
 * Opens the graphical visualization editor for the selected class metadata. The action is enabled
 * only when hasMappings reports mappings for the selection, and running it asks the workbench's
 * visualization editor factory for an editor in the current editing pane.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Action for visualizing mappings in the graphical editor.
 **/
public class VisualizeAction
	extends ClassMetaDataAction 
{
	private static final Localizer _loc = Localizer.forPackage
		(VisualizeAction.class);

	public static final String NAME = _loc.get("visualize-label");
	private static final Icon ICON = getIcon(VisualizeAction.class);

	public VisualizeAction(WorkbenchController workbench) 
	{
		super(NAME, ICON, workbench);
	}

	public boolean isEnabled(ClassMetaData[] mds, IdeMappingRepository repos) 
	{
		return hasMappings(mds, repos);
	}

	public void doAction(ClassMetaData[] mds, IdeMappingRepository repos) 
	{
		// A null selection does nothing.
		if (mds == null)
			return;

		getWorkbench().getVisualizationEditorFactory().
		    requestEditor(getEditingPane(), mds);
	}
}
