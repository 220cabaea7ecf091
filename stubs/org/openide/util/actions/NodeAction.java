// Stand-in of the NetBeans 3 Open API (host not served): an action on the selected nodes.
package org.openide.util.actions;

import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/**
 * An action on the activated nodes, run only when it is enabled for them.
 */
public abstract class NodeAction extends CallableSystemAction {

    public void performAction () {
        Node[] nodes = TopComponent.getRegistry ().getActivatedNodes ();
        if (enable (nodes))
            performAction (nodes);
    }

    protected abstract void performAction (Node[] nodes);

    protected abstract boolean enable (Node[] nodes);
}
