/*
 * Opens metadata editors for the selected classes or fields, one editor per described class name,
 * and selects each item in the class metadata panel of its editor.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.Editor;
import kodo.jdbc.ide.meta.editor.MetaDataEditor;
import kodo.jdbc.ide.meta.editor.MetaDataEditorFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Action to open meta data in the meta data editor.
 *
 */
public class OpenMetaDataAction 
	extends AbstractMetaDataAction
	implements MetaDataAction {

	private static final Localizer _loc = Localizer.forPackage
		(OpenMetaDataAction.class);
	public static final String NAME = _loc.get("openmetadata-label");
	public static final Icon ICON = AbstractWorkbenchAction.getIcon
        (OpenMetaDataAction.class);

	/**
	 * Constructor.
	 */
	public OpenMetaDataAction(WorkbenchController workbench) {
		super(NAME, ICON, workbench);
	}

	/**
	 * Enabled for any non-empty selection without checking item types; doAction handles
	 * unsupported items by stopping.
	 */
	public boolean isEnabled(Extensions[] metas, 
		IdeMappingRepository repos) {
		return (metas != null) && (metas.length > 0);
	}

	public void doAction(Extensions[] metas, IdeMappingRepository repos) {
		if (metas == null)
			return;
		for (int i = 0; i < metas.length; i++) {
		    ClassMetaData cmd = null;					
		    if (metas[i] instanceof ClassMetaData)
		        cmd = (ClassMetaData) metas[i];
		    else if (metas[i] instanceof FieldMetaData)
		        cmd = ((FieldMetaData) metas[i]).getOwner();
			// An item that is neither class nor field metadata, or a field without an owner, ends
			// the whole loop. Editors already opened for earlier items stay open, and later items
			// are skipped.
			if (cmd == null)
				return;
			String id = MetaDataEditorFactory.getEditorId
                (cmd.getDescribedType().getName());
			getEditingPane().addEditorById("METADATA$", id);
			Editor editor = getEditingPane().getEditor(id);
			// The item is passed to the class metadata panel only when the pane returns a
			// MetaDataEditor.
			if (editor instanceof MetaDataEditor)
				((MetaDataEditor)editor).
                    getClassMetaDataPanel().select(metas[i]);
		}
	}
}
