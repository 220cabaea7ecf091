/*
 * Imports a user-chosen ".mapping" file into the workbench's mapping-info repository and stores
 * the result through the repository's delegate. doAction returns quietly if the file picker is
 * cancelled. Mappings are read into the repository first, but only when the mapping factory
 * reports a single operation. The file is then parsed with the nested Import parser, whose finish
 * hook closes the visualization editor and the editor of each parsed class. Any IOException from
 * parsing or storing becomes an IdeException carrying a localized message.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;
import com.belridex.ide.ui.FilePicker;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.VisualizationEditor;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.XMLMappingInfoParser;

import serp.util.Localizer;

public class ImportMappingAction
    extends AbstractRootAction
    implements RootAction{

    private static final Localizer _loc = Localizer.forPackage(ImportMappingAction.class);

    public static final String NAME = _loc.get("importmapping-label");

    private static final Icon ICON = getIcon(ImportMappingAction.class);

    public ImportMappingAction(WorkbenchController workbench){
        super(NAME, ICON, workbench);
    }

    public boolean isActionEnabled() {
        return true;
    }

    public void doAction(IdeMappingRepository repos) {
        File file = FilePicker.loadFile(NAME, _loc.get(
            "importmapping-filter-desc"), ".mapping");
        if (file == null)
            return;

        JDBCConfiguration conf = repos.getWorkbench().getJDBCConfiguration();

        if (conf.getMappingFactoryInstance().isSingleOperation()) {
            conf.getMappingFactoryInstance().
                readMapping(null, repos.getMappingInfoRepository());
        }

        try {
            // The Import parser is used here, so affected editors are closed once parsing finishes.
            XMLMappingInfoParser parser = new Import
                    (this, conf);
            // The repository must be set before parse so parsed mapping infos are added to it.
            parser.setRepository(repos.getMappingInfoRepository());
            parser.parse(file);
            // Storing runs only after parse returns normally, so a failed parse writes nothing
            // back.
            conf.getMappingFactoryInstance().
                storeMappings(repos.getMappingInfoRepository(),
                    repos.getDelegate());
        }
        catch (IOException ioe) {
            throw new IdeException(_loc.get("importmapping-ioe", ioe), ioe);
        }
    }

    /**
     * Parser that reports back to its owning action: after the normal finish, it closes editors
     * that show the imported classes.
     */
    private static class Import extends XMLMappingInfoParser {

        private final ImportMappingAction owner;

        Import(ImportMappingAction owner, JDBCConfiguration conf) {
            super(conf);
            this.owner = owner;
        }

        protected void finish() {
            super.finish();

            owner.getEditingPane().closeEditor(VisualizationEditor.ID);
            // Each result is cast to ClassMappingInfo, and its class name gives the id of the
            // mapping editor to close.
            for (Iterator i = getResults().iterator(); i.hasNext();) {
                owner.getEditingPane().closeEditor(MappingEditorFactory.
                    getEditorId(((ClassMappingInfo) i.next()).getClassName()));
            }
        }
    }
}
