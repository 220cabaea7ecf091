/*
 * Registers one shared instance of each Kodo action with the IDE. The configure action goes on the
 * build toolbar and the Tools menu, and the five file actions are registered as context-action
 * providers for both the project view and the editor. All six action objects are created when the
 * class is initialized, so installActions only attaches objects that already exist. Any failure
 * during installation is printed and logged, and is not passed back to the caller.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.JBuilderToolBar;
import com.borland.primetime.editor.EditorManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.properties.PropertyDialog;
import com.borland.primetime.properties.PropertyManager;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Localizer;

/**
 * <p>Installs the Kodo actions into the IDE.</p>
 *
 * @nojavadoc
 */
class Actions
{
	/**
	 * Holds the KodoTools class once the localizer initializer has loaded it.
	 */
	static Class kodoToolsClass;

	/**
	 * Messages are looked up in the package of KodoTools. If that class cannot be found,
	 * classForName throws NoClassDefFoundError, and initialization of this class fails.
	 */
	private static final Localizer _loc =
		Localizer.forPackage(kodoToolsClass == null 
			? (kodoToolsClass = classForName
				("kodo.jdbc.integration.jbuilder.KodoTools"))
			: kodoToolsClass);

	static final JDOFileCreateAction JDO_FILE_CREATE_ACTION =
		new JDOFileCreateAction();
	static final MappingFileCreateAction MAPPING_FILE_CREATE_ACTION =
		new MappingFileCreateAction();
	static final ConfigureKodoAction CONFIGURE_KODO_ACTION =
		new ConfigureKodoAction();
	static final DropMappingAction DROP_MAPPING_ACTION =
		new DropMappingAction();
	static final BuildSchemaAction BUILD_SCHEMA_ACTION =
		new BuildSchemaAction();
	static final ImportMappingAction IMPORT_MAPPING_ACTION =
		new ImportMappingAction();

	/**
	 * Install the actions.
	 */
	public static void installActions()
	{
		// The three steps run in this order, and one Throwable handler covers all of them. If
		// project registration fails, the editor actions are never registered, but the error still
		// does not escape into IDE startup.
		try
		{
			installConfigureKodoAction();
			installProjectContextActions();
			installEditorContextActions();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			JBLog.log("Error initializing Kodo tool", t);
		}
	}


	private static void installConfigureKodoAction()
	{
		// The same action instance serves both the toolbar button and the menu item.
		JBuilderToolBar.GROUP_BuildBar.add(CONFIGURE_KODO_ACTION);
		JBuilderMenu.GROUP_Tools.add(CONFIGURE_KODO_ACTION);
	}

	private static void installProjectContextActions()
	{
		ProjectView.registerContextActionProvider(JDO_FILE_CREATE_ACTION);
		ProjectView.registerContextActionProvider(MAPPING_FILE_CREATE_ACTION);
		ProjectView.registerContextActionProvider(DROP_MAPPING_ACTION);
		ProjectView.registerContextActionProvider(BUILD_SCHEMA_ACTION);
		ProjectView.registerContextActionProvider(IMPORT_MAPPING_ACTION);
	}

	private static void installEditorContextActions()
	{
		EditorManager.registerContextActionProvider(JDO_FILE_CREATE_ACTION);
		EditorManager
			.registerContextActionProvider(MAPPING_FILE_CREATE_ACTION);
		EditorManager.registerContextActionProvider(DROP_MAPPING_ACTION);
		EditorManager.registerContextActionProvider(BUILD_SCHEMA_ACTION);
		EditorManager.registerContextActionProvider(IMPORT_MAPPING_ACTION);
	}

	static class ConfigureKodoAction
		extends SafeBrowserAction {
		private ConfigureKodoAction()
		{
			super(KodoTools.KODO_TOOLS, _loc.get("config", "3.4.1"), 'K', _loc.get("config-short",
				"3.4.1"), KodoTools.KODO_CONFIGURE_ICON, _loc.get
				("config-long", "3.4.1"), _loc.get("config", "3.4.1"));
		}

		public void checkRun(JDBCConfiguration config) {
		}

		public void perform(Browser browser) {
			// Delegates to the two-argument form with no exception.
			perform(browser, null);
		}

		public void perform(final Browser browser, Exception e) {
			// The dialog is parented on the currently active browser rather than the argument, and
			// it reopens on whichever page was last selected.
			PropertyManager.showPropertyDialog(Browser.getActiveBrowser(),
				_loc.get("config-title", "3.4.1"),
				KodoTools.KODO_PROPERTY_TOPIC, PropertyDialog.getLastSelectedPage());
		    }
	}

	/**
	 * Converts a checked ClassNotFoundException into an error, so it can be used inside static
	 * field initializers.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
