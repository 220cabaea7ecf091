package kodo.jdbc.integration.netbeans;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Base of the Kodo actions on nodes of JDO metadata files. An action runs
 * only with a valid license, and reports to the Kodo output tab.
 */
public abstract class AbstractAction
    extends NodeAction {

    private static Localizer _loc = Localizer.forPackage
        (AbstractAction.class);

    private final String _name;
    private final String _icon;

    /**
     * @param name the display name
     * @param icon the class path resource of the icon
     */
    public AbstractAction (String name, String icon) {
        _name = name;
        _icon = icon;
    }

    public String getName () {
        return _name;
    }

    protected String iconResource () {
        return _icon;
    }

    public HelpCtx getHelpCtx () {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Enabled when there are nodes and each is enabled.
     */
    protected boolean enable (Node[] nodes) {
        // A null or empty selection disables the action.
        if (nodes == null || nodes.length == 0)
            return false;
        // One node that fails enableNode disables the action for the whole selection.
        for (int i = 0; i < nodes.length; i++)
            if (!enableNode (nodes[i]))
                return false;
        return true;
    }

    /**
     * Whether the node is a JDO metadata file.
     */
    protected boolean enableNode (Node node) {
        // Subclasses may narrow this; the default accepts any node that carries a JDODataObject
        // cookie.
        return node.getCookie (JDODataObject.class) != null;
    }

    protected void performAction (Node[] nodes) {
        InputOutput io = InputOutputLogImpl.getIO (true);
        // An invalid configuration stops here with a message on the error stream; handleNodes
        // never runs.
        if (!KodoSettings.checkConfiguration ()) {
            io.getErr ().println (_loc.get ("license-invalid"));
            return;
        }

        io.getOut ().println (getStartString ());
        try {
            handleNodes (nodes, io);
            // The done line is written only if handleNodes returned normally.
            io.getOut ().println (_loc.get ("action-done", getName ()));
        } catch (Exception e) {
            // Failures are written to the output tab, not rethrown to the IDE.
            InputOutputLogImpl.error (io, _loc.get ("action-error",
                getName ()), e);
        }
    }

    /**
     * The message written when the action starts.
     */
    protected abstract String getStartString ();

    /**
     * Do the work on the given nodes.
     */
    protected abstract void handleNodes (Node[] nodes, InputOutput io)
        throws Exception;
}
