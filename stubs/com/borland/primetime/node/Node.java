// Stand-in of the JBuilder OpenTools API (host IDE, not served): a node of the project tree.
package com.borland.primetime.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class Node
{
    private final Project _project;
    private final List _children = new ArrayList ();
    private final Properties _props = new Properties ();
    private Node _parent;

    protected Node (Project project, Node parent)
    {
        _project = (project == null) ? (Project) this : project;
        setParent (parent);
    }

    public Project getProject ()
    {
        return _project;
    }

    public Node getParent ()
    {
        return _parent;
    }

    /**
     * Move the node under the given parent; null takes it out of the tree.
     */
    public void setParent (Node parent)
    {
        if (_parent != null)
            _parent._children.remove (this);
        _parent = parent;
        if (parent != null)
            parent._children.add (this);
    }

    public Node[] getChildren ()
    {
        return (Node[]) _children.toArray (new Node[_children.size ()]);
    }

    public String getProperty (String name)
    {
        return _props.getProperty (name);
    }

    public void setProperty (String name, String value)
    {
        _props.setProperty (name, value);
    }

    /**
     * Keep the node in the project: a node outside the tree goes under
     * the project.
     */
    public void makePersistent ()
    {
        if (_parent == null && _project != this)
            setParent (_project);
    }

    /**
     * Check the node against its file; the stand-in has nothing to check.
     */
    public void check ()
    {
    }
}
