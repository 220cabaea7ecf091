/*
 * Writes the mapping information of the selected classes to a file chosen by the user. doAction
 * asks for a target path and gathers each class's MappingInfo from the repository. It hands that
 * collection to a private XMLMappingInfoSerializer subclass whose getObjects returns it as the set
 * to write.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;
import com.belridex.ide.ui.FilePicker;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.XMLMappingInfoSerializer;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Exports mappings to a file.
 */
public class ExportMappingAction
    extends ClassMetaDataAction {

    private static final Localizer _loc = Localizer.forPackage
        (ExportMappingAction.class);

    public static final String NAME = _loc.get("exportmapping-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (ExportMappingAction.class);

    public ExportMappingAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }

    /**
     * Exports the mappings in the selected classes.
     */
    public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
        File file = FilePicker.saveFile(NAME,
            _loc.get("exportmapping-filter-desc"), ".mapping");
        // A null file means the user cancelled the picker, and nothing is written.
        if (file == null)
            return;

        Collection infos = new LinkedList();
        for (int i = 0; i < metas.length; i++) {
            MappingInfo info = repos.retrieveMappingInfo(metas[i]);
            // Classes without mapping info are skipped; if none have any, an empty collection is
            // still serialized.
            if (info != null)
                infos.add(info);
        }

        // serializer that supplies the collected infos
        Export export = new Export
            (getWorkbench().getJDBCConfiguration(), infos);
        try {
            export.serialize(file, false, true);
        } catch (Exception e) {
            // Any serialization failure becomes an IdeException whose localized message includes
            // the cause.
            throw new IdeException(_loc.get
                ("exportmapping-error", e), e);
        }
    }

    private static class Export
        extends XMLMappingInfoSerializer {

        /**
         * Holds the infos given at construction; getObjects returns this collection itself rather
         * than a copy.
         */
        Collection _infos;

        public Export(JDBCConfiguration conf, Collection infos) {
            super(conf);
            _infos = infos;
        }

        public Collection getObjects() {
            return _infos;
        }
    }
}
