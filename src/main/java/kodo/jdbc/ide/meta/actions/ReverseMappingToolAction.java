/*
 * Runs the reverse mapping wizard with the workbench's JDBC configuration and working directory,
 * then loads what it produced. Metadata files from the wizard replace the old ones in the
 * repository around a compile of the generated Java files. The wizard's filtered schema group, if
 * any, replaces the one in the schema explorer.
 */
package kodo.jdbc.ide.meta.actions;

import java.io.File;
import java.util.Set;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.meta.wizard.ReverseMappingWizard;
import kodo.jdbc.schema.SchemaGroup;

import serp.util.Localizer;

/**
 * Action to open the reverse mapping wizard.
 *
 */
public class ReverseMappingToolAction 
	extends AbstractSchemaRootAction
	implements SchemaRootAction{
	
	private static final Localizer _loc = Localizer.forPackage(ReverseMappingToolAction.class);
	public static final String NAME = _loc.get("reversetool-label");
    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (ReverseMappingToolAction.class);
	/**
	 * Constructor.
	 */
	public ReverseMappingToolAction(WorkbenchController workbench) {
		super(NAME, ICON, workbench);
	}

	public void doAction(SchemaGroup group) {
		ReverseMappingWizard wizard = new ReverseMappingWizard (getWorkbench().
        	getJDBCConfiguration ());
		wizard.setDirectory(getWorkbench().getConfig().getWorkingDirectory());
        wizard.show(getWorkbench().getManager().getFrame(), NAME);
		Set files = wizard.getMetaDataFiles();
		if (files != null && files.size()>0){
			IdeMappingRepository repos = getWorkbench().getRepository();
			// umount old mappings
			repos.unmountFiles((File[])files.toArray(new File[] {}));
			// Classes are reloaded both after unmounting and after compiling, so the import runs
			// only once the compiled classes have been reloaded.
			getWorkbench().reloadClasses();
			// compile java files
			File[] javaFiles = (File[])wizard.getJavaFiles().
				toArray(new File[] {});
			getWorkbench().compile(javaFiles, true);
			getWorkbench().reloadClasses();
			// import new mappings.
			repos.importFromFiles((File[])files.toArray(new File[] {}));
		}
		// set schema
		SchemaGroup sg = wizard.getFilteredSchemaGroup();
		// The schema is replaced whether or not any metadata files were produced, as long as the
		// wizard returns a group.
		if (sg != null)
			getWorkbench().getSchemaExplorer().replaceSchemaGroup(sg);
	}
	
}
