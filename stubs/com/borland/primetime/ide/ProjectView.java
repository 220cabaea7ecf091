// Stand-in of the JBuilder OpenTools API (host IDE, not served): the project tree view and its context menu providers.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

import java.util.ArrayList;
import java.util.List;

public class ProjectView
{
    private static final List _providers = new ArrayList ();

    public static void registerContextActionProvider
        (ContextActionProvider provider)
    {
        _providers.add (provider);
    }

    /**
     * Scroll the tree to the node; the stand-in draws no tree.
     */
    public void showNode (Node node)
    {
    }

    /**
     * Redraw the tree; the stand-in draws no tree.
     */
    public void refreshTree ()
    {
    }
}
