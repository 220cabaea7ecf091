/*
 * Opens the shared JDOQL query editor, creating it if needed. When classes are selected it sets
 * the first one as the query's candidate class, then brings the editor to the front. The action is
 * non-blocking and is enabled only for a non-empty selection in which every class has mapping info
 * in the repository.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.JDOQLEditor;
import kodo.jdbc.ide.meta.editor.JDOQLEditorFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class NewQueryAction
    extends ClassMetaDataAction{

    private static final Localizer _loc = Localizer.forPackage(NewQueryAction.class);

    private static final Icon ICON = getIcon(NewQueryAction.class);

    public static final String NAME = _loc.get("queryeditor-label");

    public NewQueryAction(WorkbenchController work) {
        super(NAME, ICON, work);
        setBlocking(false);
    }

    public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
        try {
            getWorkbench().progress(NAME, 0, Integer.MAX_VALUE);

            // The empty-string id means every invocation finds the same single query editor.
            String id = JDOQLEditorFactory.getEditorId("");
            JDOQLEditor e = (JDOQLEditor)getEditingPane().getEditor(id);
            if (e == null)
                getEditingPane().addEditorById("JDOQL$", id, false);

            // Fetched again because addEditorById returns nothing, and the editor only exists in
            // the pane after that call.
            e = (JDOQLEditor)getEditingPane().getEditor(id);
            // With several selected classes only metas[0] is used. With none, any candidate
            // already set stays unchanged.
            if (metas != null && metas.length > 0)
                e.getJDOQueryBuilder().setCandidateClass(
                    metas[0].getDescribedType().getName());
            getEditingPane().bringToFront(e);
        }
        finally {
            // Ends the progress started above even if the editor lookup or cast throws.
            getWorkbench().progressEnd();
        }
    }

    /**
     * An empty or null selection disables the action, and so does any class lacking mapping info.
     * For example, with three selected classes where only the second has none, the check stops
     * there and returns false.
     */
    public boolean isEnabled(ClassMetaData[] metas, IdeMappingRepository repos) {
        if (metas == null || metas.length == 0)
            return false;

        for (int i = 0; i < metas.length; i++)
            if (!repos.hasMappingInfo(metas[i]))
                return false;
        return true;
    }
}
