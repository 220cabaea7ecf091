/*
 * Builds database schema for the selected classes' mappings into a fresh DynamicSchemaFactory,
 * then merges the result into the group the mapping tool's schema tool held before. handleTool
 * does the whole job under a lock on the repository. It points the repository's schema group at
 * the new group during the build and restores it afterwards.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Generates schema from mappings.
 */
public class BuildSchemaMappingAction
    extends MappingToolAction {

    private static final Localizer _loc = Localizer.forPackage
        (BuildSchemaMappingAction.class);

    public static final String NAME = _loc.get("buildschema-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (BuildSchemaMappingAction.class);

    public BuildSchemaMappingAction(WorkbenchController workbench) {
        super(NAME, ICON, workbench);
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }

    protected boolean disableReinstall() {
        return true;
    }

    /**
     * Builds the schema for the selected classes.
     */
    public boolean handleTool(MappingTool tool,
        ClassMetaData[] metas, IdeMappingRepository repos) {
        // Locking on repos keeps other code that synchronizes on it from seeing the temporary
        // schema group set below.
        synchronized (repos) {
            // build the schema in a separate group, then import its
            // schemas into the old group
            SchemaGroup oldGroup = tool.getSchemaTool().getDBSchemaGroup();
            DynamicSchemaFactory group = new DynamicSchemaFactory();
            group.setConfiguration(getWorkbench().getJDBCConfiguration());
            repos.setSchemaGroup(group);
            try {
                tool.setSchemaGroup(group);
                for (int i = 0; i < metas.length; i++)
                    tool.buildSchema(metas[i].getDescribedType());
            } catch (Exception e) {
                // Failures are reported to the workbench rather than thrown, and the loop stops at
                // the first failing class.
                getWorkbench().raiseError(_loc.get("buildschema-error"), e);
            } finally {
                // Runs even after a failure, so schemas built for classes before the failing one
                // are still imported into the old group.
                repos.setSchemaGroup(oldGroup);
                Schema[] schemas = group.getSchemas();
                for (int i = 0; schemas != null && i < schemas.length; i++)
                    oldGroup.importSchema(schemas[i]);
            }
        }
        return true;
    }
}
