/*
 * Base for actions that run the mapping tool over selected class metadata. doAction builds a
 * MappingTool that reads the schema, uses the repository and its schema group, and refreshes the
 * schema through a SchemaTool that never drops tables. Subclasses steer the run with handleTool,
 * and may override the hooks for dropping unused components and for reinstall info. Afterwards
 * every cached class mapping is cleared from the repository.
 */
package kodo.jdbc.ide.meta.actions;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.schema.SchemaTool;
import kodo.meta.ClassMetaData;

public abstract class MappingToolAction
    extends ClassMetaDataAction{

    public MappingToolAction(String name, Icon icon, WorkbenchController workbench){
        super(name, icon, workbench);
    }

    public boolean isEnabled(ClassMetaData[] metas, IdeMappingRepository repos) {
        return true;
    }

        /**
         * Hook passed straight to the tool: subclasses return true to let it drop unused
         * components, and the default is false.
         */
        protected boolean getDropUnusedComponents() {
        return false;
    }


    public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
        MappingTool tool = new MappingTool(getWorkbench().getJDBCConfiguration());
        tool.setReadSchema(true);
        tool.setRepository(repos);
        tool.setSchemaGroup(repos.getSchemaGroup());
        tool.setDropUnusedComponents(getDropUnusedComponents());

        SchemaTool schemaTool = new SchemaTool
            (getWorkbench().getJDBCConfiguration());
        schemaTool.setDropTables(false);
        schemaTool.setDBSchemaGroup(repos.getSchemaGroup());
        tool.setSchemaAction("refresh");
        tool.setSchemaTool(schemaTool);

        // Reinstall info stays at the tool's default unless a subclass turns it off.
        if (disableReinstall())
            tool.setReinstallInfo(false);

        if (handleTool(tool, metas, repos))
            tool.record();

        // Every cached mapping is removed even if nothing was recorded, so it is rebuilt on next
        // access: the tool also maps the classes the selected ones relate to.
        ClassMapping[] mappings = repos.getMappings();
        for (int i = 0; i < mappings.length; i++)
            repos.removeClassMapping(mappings[i]);
    }

		/**
		 * Hook read once per doAction: true turns off the tool's reinstall info.
		 */
		protected boolean disableReinstall()
    {
        return false;
    }

    protected boolean configureToolByDialog(){
        return true;
    }

		/**
		 * Runs the subclass's work on the prepared tool. A true result makes doAction record the
		 * tool's changes, and false skips recording.
		 */
		public abstract boolean handleTool(MappingTool tool, ClassMetaData[] metas, IdeMappingRepository repos);
}
