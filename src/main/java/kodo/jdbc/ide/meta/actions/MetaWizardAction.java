/*
 * Runs the metadata wizard and merges the metadata it builds into the workbench repository. The
 * wizard gets the workbench's JDBC configuration and class loader and is shown on the manager's
 * frame, then its files are assigned to the configuration directory. If it returns no repository
 * the action stops. Otherwise the metadata go through a set ordered by superclass depth, so
 * supertypes come first. Each one is resolved, its fields and itself are invalidated, and it is
 * added to the delegate. The whole array is then saved.
 */
package kodo.jdbc.ide.meta.actions;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.wizard.MetaDataWizard;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

public class MetaWizardAction
    extends AbstractRootAction
    implements RootAction{

    private static final Localizer _loc = Localizer.forPackage(MetaWizardAction.class);

    public static final String NAME = _loc.get("metawizard-label");

    private static final Icon ICON = getIcon(MetaWizardAction.class);

    public MetaWizardAction(WorkbenchController workbench){
        super(NAME, ICON, workbench);
    }

    public boolean isActionEnabled() {
        return true;
    }

    public void doAction(IdeMappingRepository repos) {
        KodoWorkbench ide = repos.getWorkbench();
        File dir = ide.getConfig().getDirectory();

        MetaDataWizard wizard = new MetaDataWizard(ide.getJDBCConfiguration(),ide.getClassLoader());

        JDOMetaDataRepository newRepos = wizard.buildMetaData(getWorkbench().getManager().getFrame());
        // assignFiles runs before the null check, so it is called even when the wizard yields no
        // repository.
        wizard.assignFiles(dir);
        if (newRepos == null)
            return;

        ClassMetaData[] metas = newRepos.getMetaDatas();

        // Orders types by superclass depth, so supertypes come before subtypes, then by name. Metadata for the same
        // described type compare equal, so only the first is kept.
        Set metaSet = new TreeSet (new Comparator(){
            public int compare(Object o1, Object o2) {
                ClassMetaData cmd1 = (ClassMetaData) o1;
                ClassMetaData cmd2 = (ClassMetaData) o2;

                if (cmd1 == cmd2)
                    return 0;

                Class type1 = cmd1.getDescribedType();
                Class type2 = cmd2.getDescribedType();

                if (type1 == type2)
                    return 0;

                // a superclass always has a smaller depth than its subclasses
                int depth1 = depth(type1);
                int depth2 = depth(type2);
                if (depth1 != depth2)
                    return depth1 < depth2 ? -1 : 1;

                // otherwise just sort alphabetically
                return type1.getName().compareTo(type2.getName());
            }
        });
        // Adding to the TreeSet both sorts the array and drops any later entry whose described
        // type repeats an earlier one.
        metaSet.addAll(Arrays.asList(metas));

        for (Iterator i = metaSet.iterator(); i.hasNext();) {
            ClassMetaData cmd = (ClassMetaData) i.next();
            // Resolving in set order means a class is handled only after every shallower class in
            // the batch, its supertypes included.
            cmd.resolve();

            FieldMetaData[] fmds = cmd.getFields();
            for (int j = 0; j < fmds.length; j++)
                fmds[j].invalidateResolve();
            cmd.invalidateResolve();

            repos.getDelegate().addMetaData(cmd);
        }

        // The saved array is the wizard's original one, in its original order and with any
        // duplicates the set dropped.
        repos.save(metas, null);
    }

    /**
     * Counts superclass steps up to the root. A class that directly extends Object gives 1, while
     * Object itself and interfaces, whose superclass is null, give 0.
     */
    private static int depth(Class type) {
        int depth = 0;
        for (Class c = type.getSuperclass(); c != null; c = c.getSuperclass())
            depth++;
        return depth;
    }
}
