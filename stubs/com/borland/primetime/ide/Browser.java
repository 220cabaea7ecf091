// Stand-in of the JBuilder OpenTools API (host IDE, not served): the main window, with the active project and node, the open nodes and the views.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

public class Browser
    extends JFrame
{
    private static Browser _active;

    private final ProjectView _projectView = new ProjectView ();
    private final MessageView _messageView = new MessageView ();
    private final Set _open = new HashSet ();
    private Project _project;
    private Node _node;

    /**
     * A new browser becomes the active one.
     */
    public Browser ()
    {
        _active = this;
    }

    public static Browser getActiveBrowser ()
    {
        return _active;
    }

    public Project getActiveProject ()
    {
        return _project;
    }

    public void setActiveProject (Project project)
    {
        _project = project;
    }

    public Node getActiveNode ()
    {
        return _node;
    }

    public void setActiveNode (Node node, boolean focus)
    {
        _node = node;
    }

    public void openNodes (Node[] nodes, Node active)
    {
        _open.addAll (Arrays.asList (nodes));
        setActiveNode (active, true);
    }

    public boolean isOpenNode (Node node)
    {
        return _open.contains (node);
    }

    public void closeNode (Node node)
    {
        _open.remove (node);
        if (_node == node)
            _node = null;
    }

    public ProjectView getProjectView ()
    {
        return _projectView;
    }

    public MessageView getMessageView ()
    {
        return _messageView;
    }
}
