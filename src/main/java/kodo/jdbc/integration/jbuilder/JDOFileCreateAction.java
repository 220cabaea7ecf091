package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.node.JavaFileNode;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.Node;

import javax.swing.Action;

import serp.util.Localizer;

/**
 * Action that makes a .jdo metadata file for the selected Java files.
 */
public class JDOFileCreateAction
    extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider {

    private static final Localizer _loc = Localizer.forPackage
        (JDOFileCreateAction.class);

    /**
     * Set by getContextAction just before this action is returned.
     */
    private JavaFileNode[] _files;

    public JDOFileCreateAction () {
        super (KodoTools.KODO_TOOLS, _loc.get ("jdocreate-action"), 'J',
            _loc.get ("jdocreate-action"), KodoTools.JDO_ICON,
            _loc.get ("jdocreate-action"), _loc.get ("jdocreate-action"));
    }

    /**
     * Uses the files from the last getContextAction call, so that call must come before this one.
     */
    public void perform (Browser browser)
        throws Exception {
        JDOFileNode jdo = JDOFileNode.createNewNode (browser, _files);
        browser.openNodes (new Node[] { jdo }, jdo);
    }

    public Action getContextAction (Browser browser, Node[] nodes) {
        JavaFileNode[] javas = KodoTools.getJavaFileNodes (nodes);
        // No Java files in the selection: the action is left out of the menu.
        if (javas.length == 0)
            return null;
        _files = javas;
        return this;
    }

    public Action getContextAction (EditorPane editor) {
        // In an editor only the active node counts, and only if it is a Java file.
        Node node = Browser.getActiveBrowser ().getActiveNode ();
        if (!(node instanceof JavaFileNode))
            return null;
        _files = new JavaFileNode[] { (JavaFileNode) node };
        return this;
    }

    public int getPriority () {
        // Ordering value returned to the IDE for its context menu.
        return 59;
    }
}
