/*
 * Opens mapping editors for the selected class or field metadata and selects each item in its
 * editor. The action is enabled only when every selected item resolves to a class. Its doAction
 * passes the selection and the workbench editing pane to the static openMappings, which
 * RefreshMappingAction also calls to reopen editors after a refresh.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.Editor;
import kodo.jdbc.ide.meta.editor.MappingEditor;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Action to add a mapping to the mapping set editor.
 *
 */
public class OpenMappingInfoAction 
    extends AbstractMetaDataAction
    implements MetaDataAction {

    private static final Localizer _loc = Localizer.forPackage
        (OpenMappingInfoAction.class);
    public static final String NAME = _loc.get("openmapping-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (OpenMappingInfoAction.class);

    /**
     * Constructor.
     */
    public OpenMappingInfoAction (WorkbenchController workbench) {
        super (NAME, ICON, workbench);
    }

    /**
     * Enabled only for a non-empty selection in which every item is class metadata, or field
     * metadata with an owner. For example, a class plus one of its fields gives true, while any
     * other kind of Extensions gives false.
     */
    public boolean isEnabled(Extensions[] metas,
        IdeMappingRepository repos) {
        if ((metas == null) || (metas.length <= 0))
            return false;
        for (int i = 0; i < metas.length; i++) {
            ClassMetaData cmd = null;					
            if (metas[i] instanceof ClassMetaData)
                cmd = (ClassMetaData) metas[i];
            else if (metas[i] instanceof FieldMetaData)
                cmd = ((FieldMetaData) metas[i]).getOwner();
            if (cmd == null)
                return false;
        }			
        return true;
    }

    public void doAction(Extensions[] metas, 
        IdeMappingRepository repos) {
        openMappings(metas, repos, getEditingPane());
    }

    public static void openMappings(Extensions[] metas,
        IdeMappingRepository repos, EditingPane pane) {
        if (metas == null)
            return;
        repos.getMappingInfoRepository();
        for (int i = 0; i < metas.length; i++) {
            ClassMetaData cmd = null;					
            if (metas[i] instanceof ClassMetaData)
                cmd = (ClassMetaData) metas[i];
            else if (metas[i] instanceof FieldMetaData)
                cmd = ((FieldMetaData) metas[i]).getOwner();
            // open the editor if necessary.
            String id = MappingEditorFactory.getEditorId
                (cmd.getDescribedType ().getName ());
            // The editor id comes from the described class name, so several fields of one class
            // map to the same id and share one editor.
            pane.addEditorById ("MAPPINGINFO$", 
                id);
            // make sure the objects to edit are selected.
            Editor editor = pane.getEditor (id);
            // The item is selected only when the pane returns a MappingEditor for that id;
            // otherwise it is left unselected.
            if (editor instanceof MappingEditor)
                ((MappingEditor) editor).select (metas[i]);
        }
    }
}
