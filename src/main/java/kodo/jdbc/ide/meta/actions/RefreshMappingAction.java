/*
 * Base for actions that run a mapping tool over selected classes. It closes the visualization and
 * each class's mapping editor, refreshes every class with the tool, records the result, and
 * reopens the mapping editors when the flag allows. Subclasses such as the recreate action change
 * that flag or wrap handleTool with their own checks.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.VisualizationEditor;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Abstract action that refreshes the selected mappings with a
 * mapping tool. When the refresh is complete, the mappings
 * are reopened if {@link #getShouldReopenMappings} is set.
 *
 */
public abstract class RefreshMappingAction 
	extends MappingToolAction {
	
	private final Localizer _loc = Localizer.forPackage
		(RefreshMappingAction.class);
	
	private boolean shouldReopenMappings = true;

	/**
	 * Constructor.
	 */
	public RefreshMappingAction(String name, Icon icon, 
		WorkbenchController workbench) {
		super(name, icon, workbench);
		setBlocking(false);
	}
	
	public boolean handleTool(MappingTool tool, ClassMetaData[] metas,
		IdeMappingRepository repos) {
		KodoWorkbench work = getWorkbench();
		try {
			getEditingPane().closeEditor(VisualizationEditor.ID);
			// The progress total is three ticks per class, one for each pass: closing, refreshing
			// and reopening. For 4 classes the bar runs to 12.
			work.progress(_loc.get("creating-mappings"), 0, 
				metas.length * 3);
			for (int i = 0; i < metas.length; i++) {
				// A false return from progress stops the work and makes handleTool return false,
				// leaving the remaining passes undone.
				if (!work.progress(_loc.get("creating-mappings")))
					return false;
				getEditingPane().closeEditor(
					MappingEditorFactory.getEditorId(metas[i].
					getDescribedType().getName()));
			}
			int max = metas.length;
			for (int i = 0; i < metas.length; i++) {
				if (!work.progress(_loc.
					get("refreshing-mapping", metas[i])))
					return false;
				tool.refresh(metas[i].getDescribedType());
			}
			// recorded before the editors reopen, so they edit the new mappings
			tool.record();
			if (getShouldReopenMappings())
				for (int i = 0; i < metas.length; i++) {
					if (!work.progress(_loc.
						get("opening-mapping", metas[i])))
						return false;
					OpenMappingInfoAction.openMappings(metas,
						getRepository(), getEditingPane());
				}
			return true;
		} finally {
			// Progress is ended in finally, so it closes on early cancel returns and on exceptions
			// from the tool alike.
			getWorkbench().progressEnd();
		}
	}

	public void setShouldReopenMappings(boolean shouldReopenMappings){
		this.shouldReopenMappings = shouldReopenMappings;
	}

	public boolean getShouldReopenMappings(){
		return shouldReopenMappings;
	}			

}
