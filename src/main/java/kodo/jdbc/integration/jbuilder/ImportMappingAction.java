/*
 * Adds an IDE context action, offered both in the project tree and in the editor, that runs the
 * mapping tool in "import" mode over mapping files. Each getContextAction call stores the chosen
 * MappingFileNode objects in the _files field and returns this shared action, or a wrapper that
 * calls back into it. A later perform call then reads whatever was stored last. perform gives the
 * configuration a class resolver backed by a new JBClassLoader, turns each node into an absolute
 * file path and passes those paths and the same loader to MappingTool.run.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.actions.UpdateAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.Integration;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * Action that launches the JDO MappingTool in "import" mode.
 */
public class ImportMappingAction extends SafeBrowserAction
	implements ContextActionProvider, EditorContextActionProvider {

	/**
	 * Cache for this class's Class object, filled on first use while _loc is initialized.
	 */
	static Class importMappingActionClass;

	private static final Localizer _loc =
		Localizer.forPackage(importMappingActionClass == null ? (importMappingActionClass = classForName("kodo.jdbc.integration.jbuilder.ImportMappingAction")) : importMappingActionClass);

	/**
	 * Filled by setMappingFileNodes before perform runs; perform reads its length, so it must not
	 * be null by then.
	 */
	private MappingFileNode[] _files;

	/**
	 * Constructor.
	 */
	public ImportMappingAction() {
		// The one localized "mappingimport-action" string fills every text slot, and 'I' is the
		// mnemonic.
		super(KodoTools.KODO_TOOLS,
			_loc.get("mappingimport-action"), 'I',
			_loc.get("mappingimport-action"),
			Integration.getIntegration().
			getIcon("ImportMappingTool.gif"),
			_loc.get("mappingimport-action"),
			_loc.get("mappingimport-action"));
	}

	public void setMappingFileNodes(MappingFileNode[] files) {
		_files = files;
	}

	public void perform(Browser browser)
		throws Exception {
		JDBCConfiguration conf =
			ConfigurationPage.getConfiguration();
		JBClassLoader loader = new JBClassLoader();
		// This loader also goes to MappingTool.run as its last argument, so the configuration's
		// resolver and the tool load classes through the same loader.
		conf.setClassResolver(JBClassLoader.getResolver(loader));

		// One path per stored node, in the same order; an empty array leads to a run with no file
		// arguments.
		String[] args = new String[_files.length];
		for (int i = 0; i < _files.length; i++)
			args[i] = ((FileNode) _files[i]).getUrl().
				getFileObject().getAbsolutePath();

		MappingTool.run(conf, "import", args, null,
			"none", false, false, false, false, false,
			false, null, null, loader);
	}

	public Action getContextAction(Browser browser, Node[] nodes) {
		MappingFileNode[] jdos = KodoTools.getMappingFileNodes(nodes);
		// Returning null keeps the action off the menu when no selected node is a mapping file.
		if (jdos.length > 0) {
			setMappingFileNodes(jdos);
			return this;
		}
		return null;
	}

	public Action getContextAction(EditorPane editor) {
		// The editor pane argument is not used; the active browser's active node decides the
		// result.
		Node node = Browser.getActiveBrowser().getActiveNode();
		if (!(node instanceof MappingFileNode))
			return null;

		setMappingFileNodes(new MappingFileNode[]{
			(MappingFileNode) node
		});

		// editor menu entry that delegates to this action
		return new UpdateAction(getShortText()) {
			// Delegates to the outer action, so the node stored just above is the one perform
			// uses.
			public void actionPerformed(ActionEvent e) {
				ImportMappingAction.this.actionPerformed(e);
			}
		};
	}

	public int getPriority() {
		return 59;
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so this can run
	 * inside a static field initializer.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
