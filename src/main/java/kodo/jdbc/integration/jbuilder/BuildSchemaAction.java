/*
 * Context action that runs the mapping tool's buildSchema step over the selected JDO metadata
 * files. It is offered in the project view and editor menus only when JDO file nodes are selected.
 * getContextAction stores those nodes in _files, and perform reads them later, so the two calls
 * share instance state and must happen in that order. perform asks for schema options in a dialog,
 * optionally opens writers for a schema file and an SQL script, and passes absolute file paths to
 * MappingTool.run. The configuration comes from the global settings.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.actions.UpdateAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.InvalidUrlException;
import com.belridex.ide.util.IdeUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.Action;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * <p>Performs the schema building step.</p>
 *
 * @nojavadoc
 */
public class BuildSchemaAction
	extends SafeBrowserAction
	implements ContextActionProvider, EditorContextActionProvider
{
	/**
	 * Holds this class once the localizer initializer has loaded it.
	 */
	static Class buildSchemaActionClass;

	private static final Localizer _loc =
		Localizer.forPackage(buildSchemaActionClass == null 
			? (buildSchemaActionClass = classForName
				("kodo.jdbc.integration.jbuilder.BuildSchemaAction"))
			: buildSchemaActionClass);

	/**
	 * Set by getContextAction and shared by both menus. It stays null until a selection has been
	 * made, so perform needs a prior getContextAction call.
	 */
	private JDOFileNode[] _files;

	public BuildSchemaAction()
	{
		super(KodoTools.KODO_TOOLS, _loc.get("buildschema-action"), 'B',
			_loc.get("buildschema-action"), Integration.getIntegration()
			.getIcon("BuildSchemaMappingTool.gif"), _loc
				.get("buildschema-action"), _loc.get("buildschema-action"));
	}

	public void setJDOFileNodes(JDOFileNode[] files)
	{
		_files = files;
	}

	public void perform(Browser browser)
		throws InvalidUrlException, IOException, DuplicateNodeException,
		Exception {
		// A null result means the dialog was cancelled, so nothing is built and no files are
		// opened.
		MappingSchemaSelect sel = MappingSchemaSelect.configureByDialog
			(browser, "refresh");
		if (sel == null)
			return;

		String action = sel.getSchemaAction();
		boolean read = sel.getReadSchema();
		boolean ignore = sel.getIgnoreErrors();
		boolean drop = sel.getDropUnusedComponents();

		String file = sel.getSchemaFile();
		String sqlFile = sel.getSQLFile();
		Writer writer = null;
		// A writer is created only when a path was entered, and FileWriter truncates an existing
		// file. A null writer means no output of that kind.
		if (!IdeUtils.isEmpty(file)) {
			File f = new File(file);
			writer = new BufferedWriter(new FileWriter(f));
		}
		Writer sqlWriter = null;
		if (!IdeUtils.isEmpty(sqlFile)) {
			File f = new File(sqlFile);
			sqlWriter = new BufferedWriter(new FileWriter(f));
		}

		// A fresh configuration is built from the global properties on every run, so recent edits
		// in the settings page take effect.
		JDBCConfiguration conf = ConfigurationPage.getConfiguration();
		
		// The same loader serves as the configuration's class resolver and is also passed to
		// MappingTool.run, so classes are resolved consistently.
		JBClassLoader loader = new JBClassLoader();
		conf.setClassResolver(JBClassLoader.getResolver(loader));
		
		// One argument per selected node, each the absolute path of its file. For example, two
		// selected .jdo files give a two-element array.
		String[] args = new String[_files.length];
		for (int i = 0; i < _files.length; i++)
			args[i] = ((FileNode) _files[i]).getUrl().getFileObject()
				.getAbsolutePath();
		
		// The single read-schema choice is supplied for four separate boolean parameters of run.
		MappingTool.run(conf, "buildSchema", args, null,
			action, drop, ignore, read, read, read, read, writer, sqlWriter,
			loader);
		// Closing flushes whatever the BufferedWriter still holds into the file.
		if (writer != null)
			writer.close();
		if (sqlWriter != null)
			sqlWriter.close();
	}

	public Action getContextAction(Browser browser, Node[] nodes)
	{
		// Returns this shared instance, loaded with the selection, or null to hide the entry when
		// no JDO files are selected.
		JDOFileNode[] jdos = KodoTools.getJDOFileNodes(nodes);
		if (jdos.length > 0) {
			setJDOFileNodes(jdos);
			return this;
		}
		return null;
	}

	public Action getContextAction(EditorPane editor) {
		// Uses the active browser's active node rather than the editor argument to decide whether
		// the file is a JDO file.
		Node node = Browser.getActiveBrowser().getActiveNode();
		if (!(node instanceof JDOFileNode))
			return null;

		setJDOFileNodes(new JDOFileNode[] { (JDOFileNode) node });
		// editor menu entry that runs this action
		return new UpdateAction(getShortText()) {
			public void actionPerformed(ActionEvent evt) {
				BuildSchemaAction.this.actionPerformed(evt);
			}
		};
	}

	public int getPriority() {
		// Same menu priority as DropMappingAction.
		return 59;
	}
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
