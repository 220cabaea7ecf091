/*
 * Narrows a mixed selection of meta-data to class meta-data before handing it to subclasses. The
 * final isEnabled and doAction convert the Extensions array with getMetaDatas and then call the
 * abstract ClassMetaData overloads. When conversion yields null, isEnabled returns false and
 * doAction does nothing.
 */
package kodo.jdbc.ide.meta.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;

/**
 * Superclass of meta-data actions operating on class meta-data.
 */
public abstract class ClassMetaDataAction
    extends AbstractMetaDataAction {
    
    public ClassMetaDataAction(String name, Icon icon,
        WorkbenchController workbench) {
        super(name, icon, workbench);
    }

    public final boolean isEnabled(Extensions[] metas,
        IdeMappingRepository repos) {
        ClassMetaData[] cmds = getMetaDatas(metas);
        if (cmds == null)
            return false;
        return isEnabled(cmds, repos);
    }

    public final void doAction(Extensions[] metas,
        IdeMappingRepository repos) {
        ClassMetaData[] cmds = getMetaDatas(metas);
        if (cmds == null)
            return;
        doAction(cmds, repos);
    }

    /**
     * Extract {@link ClassMetaData} from the given array of meta-datas.
     */
    public static ClassMetaData[] getMetaDatas(Extensions[] metas) {
        // Null marks an empty or missing selection, which the callers above treat as disabled or
        // as nothing to do.
        if (metas == null || metas.length == 0)
            return null;

        List cmds = new ArrayList(metas.length);
        // A field stands in for its owning class and other kinds are dropped, so the result may be
        // empty or hold duplicates: selecting class Foo and a field of Foo gives Foo twice.
        for (int i = 0; i < metas.length; i++) {
            if (metas[i] instanceof ClassMetaData)
                cmds.add(metas[i]);
            else if (metas[i] instanceof FieldMetaData)
                cmds.add(((FieldMetaData) metas[i]).getOwner());
        }
        return (ClassMetaData[]) cmds.toArray(new ClassMetaData[cmds.size()]);
    }

    /**
     * Return whether the action is enabled for the given meta datas
     * and repository.
     */
    public abstract boolean isEnabled(ClassMetaData[] cmds,
        IdeMappingRepository repos);

    /**
     * Perform this action.
     */
    public abstract void doAction(ClassMetaData[] cmds,
        IdeMappingRepository repos);
}
