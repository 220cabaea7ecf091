/*
 * Fills a MetaDataExplorer with the actions it offers. addRootActions registers the actions for
 * the explorer root, and addMetaActions registers the actions that apply to selected class
 * metadata. Actions that need the IDE get it from KodoWorkbench.getIde(), and actions that open
 * views are given the EditingPane.
 */
package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * Creates the various actions that can be performed on metadata.
 *
 */
public class MetaDataActions {
    public static void addRootActions(final IdeMappingRepository repos,
        final MetaDataExplorer exp, final EditingPane editor) {
        exp.addRootAction(new MetaWizardAction(KodoWorkbench.getIde()));
        // Among the root actions, only the mount action is registered with the extra true flag.
        exp.addRootAction(new MountFileAction(KodoWorkbench.getIde()), true);
        exp.addRootAction(new UnmountFileAction());
        exp.addRootAction(new ImportMappingAction(repos, editor));
    }

    public static void addMetaActions(final IdeMappingRepository repos,
        final MetaDataExplorer exp, final EditingPane editor) {
        // Only the open-metadata action passes true. It and the next four actions also pass a pair
        // of letters, the same letter twice each. The remaining actions use the shorter form.
        exp.addMetaDataAction(new OpenMetaDataAction(editor), true, 'D', 'D');
        exp.addMetaDataAction(new OpenMappingInfoAction(editor), false, 'M',
            'M');
        exp.addMetaDataAction(new AddMappingAction(KodoWorkbench.getIde(),
                editor), false, 'N', 'N');
        exp.addMetaDataAction(new EnhancerAction(), false, 'E', 'E');
        exp.addMetaDataAction(new VisualizeAction(editor), false, 'I', 'I');
        exp.addMetaDataAction(new RemoveVisualizeAction(editor));
        exp.addMetaDataAction(new DropMappingAction(KodoWorkbench.getIde(),
            editor));
        exp.addMetaDataAction(new RemoveMetaDataAction());
        exp.addMetaDataAction(new BuildSchemaMappingAction(KodoWorkbench
            .getIde()));
        exp.addMetaDataAction(new ExportMappingAction(KodoWorkbench.getIde()));
        exp.addMetaDataAction(new ViewSourceCodeAction(editor));
        exp.addMetaDataAction(new ViewMetaDataXML(editor));
        exp.addMetaDataAction(new ViewMappingXML(editor));
    }
}
