/*
 * Context action that drops the mappings of every class declared in the selected JDO files, then
 * removes mapping-file nodes whose files no longer exist from their projects. As with the schema
 * action, getContextAction stores the selected nodes in _files, and perform uses them later.
 * perform loads the classes through a project class loader and lets the user set tool options in a
 * dialog. It then drops each class, records the result, and walks the node tree of each affected
 * project, visiting every node once.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.actions.UpdateAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * <p>Action to drop metadata.</p>
 *
 * @see MappingTool
 * @nojavadoc
 */
public class DropMappingAction
	extends SafeBrowserAction
	implements ContextActionProvider, EditorContextActionProvider {
	/**
	 * Holds this class once the localizer initializer has loaded it.
	 */
	static Class dropMappingActionClass;

	private static final Localizer _loc = Localizer
		.forPackage(dropMappingActionClass == null
			? (dropMappingActionClass = classForName
				("kodo.jdbc.integration.jbuilder.DropMappingAction"))
			: dropMappingActionClass);

	/**
	 * Set by getContextAction and null until then, so perform needs a prior selection.
	 */
	private JDOFileNode[] _files;

	public DropMappingAction() {
		super(KodoTools.KODO_TOOLS, _loc.get("dropmapping-action"), 'D', _loc.get(
			"dropmapping-action"), Integration.getIntegration().getIcon(
			"DropMappingTool.gif"), _loc.get("dropmapping-action"), _loc.get
			("dropmapping-action"));
	}

	public void setJDOFileNodes(JDOFileNode[] files) {
		_files = files;
	}

	public void perform(Browser browser)
		throws Exception {
		JDBCConfiguration conf = ConfigurationPage.getConfiguration();
		// The same loader serves as the configuration's class resolver and also parses the classes
		// below, so both see the same class definitions.
		JBClassLoader loader = new JBClassLoader();
		conf.setClassResolver(JBClassLoader.getResolver(loader));
		MappingTool tool = new MappingTool(conf);
		// A false result means the dialog was cancelled, and nothing is dropped.
		if (!MappingSchemaSelect.configureByDialog(browser, tool, "drop"))
			return;

		// do drop of any *.jdo file selected
		for (int i = 0; i < _files.length; i++) {
			Class[] classes = _files[i].parseClasses(loader);
			for (int j = 0; j < classes.length; j++)
				tool.drop(classes[j]);
		}

		// Called once, after every class from every selected file has been passed to drop.
		tool.record();

		// now find any mapping files that are now vestiges
		HashSet projects = new HashSet();
		for (int i = 0; i < _files.length; i++)
			projects.add(_files[i].getProject());
		// Shared across all projects, so a node reachable more than once is examined only once.
		HashSet seen = new HashSet();
		for (Iterator i = projects.iterator(); i.hasNext();) {
			Project project = (Project) i.next();
			Node[] nodes = project.getChildren();
			// A project with no children returns null, and the loop skips it.
			for (int j = 0; nodes != null && j < nodes.length; j++)
				findLostNodes(browser, nodes[j], seen);
			// Refreshed after pruning, so the project view reflects the detached nodes.
			project.refresh();
		}
		projects.clear();
		seen.clear();
	}

	/**
	 * Find any mapping nodes that no longer exist on file.
	 */
	private void findLostNodes(Browser browser, Node node, Set seen) {
		// Stops revisits, which also keeps the recursion from looping if the tree contains cycles.
		if (seen.contains(node))
			return;
		seen.add(node);

		// Non-mapping nodes are searched recursively. The children of a mapping node are never
		// visited.
		if (!(node instanceof MappingFileNode)) {
			Node[] children = node.getChildren();
			for (int i = 0; i < children.length; i++)
				findLostNodes(browser, children[i], seen);
			return;
		}

		MappingFileNode map = (MappingFileNode) node;
		// Mapping nodes whose files still exist are kept.
		if (!map.getUrl().getFileObject().exists()) {
			// An open editor for the vanished file is closed first. Failures are ignored, so the
			// node is still detached.
			if (browser.isOpenNode(map))
				try {
					browser.closeNode(map);
				}
				catch (Exception e) {
				}
		// Clearing the parent detaches the node from the project tree.
		map.setParent(null);
		}
	}

	public Action getContextAction(Browser browser, Node[] nodes) {
		// Returns this shared instance, loaded with the selection, or null to hide the entry.
		JDOFileNode[] jdos = KodoTools.getJDOFileNodes(nodes);
		if (jdos.length > 0) {
			setJDOFileNodes(jdos);
			return this;
		}
		return null;
	}

	public Action getContextAction(EditorPane editor) {
		// Uses the active browser's active node rather than the editor argument.
		Node node = Browser.getActiveBrowser().getActiveNode();
		if (!(node instanceof JDOFileNode))
			return null;

		setJDOFileNodes(new JDOFileNode[] { (JDOFileNode) node });
		// editor menu entry that runs this action
		return new UpdateAction(getShortText()) {
			public void actionPerformed(ActionEvent evt) {
				DropMappingAction.this.actionPerformed(evt);
			}
		};
	}

	public int getPriority() {
		// Same menu priority as BuildSchemaAction.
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
