// Stand-in of the JBuilder OpenTools API (host IDE, not served): gives the action of a project view context menu for the selected nodes.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

import javax.swing.Action;

public interface ContextActionProvider
{
    /**
     * The action for the nodes, or null for none.
     */
    public Action getContextAction (Browser browser, Node[] nodes);
}
