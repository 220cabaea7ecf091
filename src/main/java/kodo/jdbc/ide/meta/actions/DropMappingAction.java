/*
 * Drops the mappings of the selected classes through the mapping tool, first closing editors that
 * could still show them. handleTool closes the visualization editor once. Then, for each class, it
 * closes that class's mapping editor, keyed by the class name, before calling drop on it.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.VisualizationEditor;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Drops mappings.
 */
public class DropMappingAction
    extends MappingToolAction {

    private static final Localizer _loc = Localizer.forPackage
        (DropMappingAction.class);

    public static final String NAME = _loc.get("dropmapping-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (DropMappingAction.class);

    public DropMappingAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }

    protected boolean configureToolByDialog() {
        return false;
    }

    /**
     * Drops all tables and removes all mappings from the selected classes.
     */
    public boolean handleTool(MappingTool tool,
        ClassMetaData[] metas, IdeMappingRepository repos) {
        // close visualization editor and mapping editor for each of the
        // selected classes
        getEditingPane().closeEditor(VisualizationEditor.ID);
        // Each class's editor is closed just before that class is dropped, not after the whole
        // loop.
        for (int i = 0; i < metas.length; i++) {
            getEditingPane().closeEditor(MappingEditorFactory.getEditorId
                (metas[i].getDescribedType().getName()));
            tool.drop(metas[i].getDescribedType());
        }
        // Returns true regardless of the selection; an empty array still closes the visualization
        // editor.
        return true;
    }
}
