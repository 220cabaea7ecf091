/*
 * Registers two actions that open a new JDOQL query editor. One goes into a popup menu and into
 * the IDE's shared menu named by MENU; the other goes among the explorer's actions for selected
 * class metadata. Both get an editor id from JDOQLEditorFactory and open it in the given
 * EditingPane under the JDOQL$ prefix. The metadata variant also presets the candidate class and
 * brings the editor to the front.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.ui.SMenu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.JDOQLEditor;
import kodo.jdbc.ide.meta.editor.JDOQLEditorFactory;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class JDOQLActions {
    private static final Localizer _loc = Localizer.forPackage(JDOQLActions.class);
    public static final String MENU = "JDOQL";

    public static void addRootActions(final IdeMappingRepository repos,
        final MetaDataExplorer exp, final EditingPane editor) {
        SMenu jdoqlMenu = new SMenu.Pop();
        ShowQueryEditorRootAction showAction = new ShowQueryEditorRootAction(editor);
        SMenu menu = jdoqlMenu.addItem((String)showAction.getValue(AbstractAction.NAME), showAction);
        // The same action instance is added both to the local popup and to the IDE-wide JDOQL
        // menu.
        menu = menu.join(Ide.getManager().getMenu().get(MENU).addItem((String)showAction.getValue(AbstractAction.NAME), showAction));

        showAction.setMenu(Ide.getManager().getMenu().get(MENU));
    }
    
    public static void addMetaActions(final IdeMappingRepository repos, final MetaDataExplorer exp, final EditingPane editor) {
        exp.addMetaDataAction(new ShowQueryEditorMetaDataAction(editor));
    }
    
    private static class ShowQueryEditorMetaDataAction implements MetaDataAction {

        private final EditingPane _editor;

        private ShowQueryEditorMetaDataAction(EditingPane editor) {
            _editor = editor;
        }

        public String getLabel() {
            return _loc.get("queryeditor-meta-context-label");
        }

        /**
         * This action is enabled for any selection, including none, because doAction handles a
         * null or empty selection.
         */
        public boolean isEnabled(ClassMetaData[] metas, IdeMappingRepository repos) {
            return true;
        }

        public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
           String id = JDOQLEditorFactory.getEditorId("");

           _editor.addEditorById("JDOQL$", id, false);
           
           // The cast assumes that the editor registered under the JDOQL$ prefix is a JDOQLEditor.
           JDOQLEditor e = (JDOQLEditor)_editor.getEditor(id);

           // Only the first selected class becomes the candidate, and any others are ignored. With
           // no selection the editor opens with no candidate class.
           if (metas != null && metas.length > 0) {
               e.getJDOQueryBuilder().setCandidateClass(
                   metas[0].getDescribedType().getName());
           }
           _editor.bringToFront(e);
        }
    }

    private static class ShowQueryEditorRootAction extends AbstractAction{

        private final EditingPane _editor;
        
        private SMenu _menu;

        private ShowQueryEditorRootAction(final EditingPane editor) {
            super(_loc.get("queryeditor-label"));
            _editor = editor;
        }

        public void setMenu(SMenu menu) {
            _menu = menu;
        }

        public void actionPerformed(ActionEvent ev) {
            String id = JDOQLEditorFactory.getEditorId("");

            // Unlike the metadata action, this sets no candidate class and does not call
            // bringToFront.
            _editor.addEditorById("JDOQL$", id);
        }
    }

}
