// Stand-in of the JBuilder OpenTools API (host IDE, not served): a project, the root of its node tree.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import java.util.HashMap;
import java.util.Map;

public abstract class Project
    extends Node
{
    private final Url _path;
    private final Map _nodes = new HashMap ();

    protected Project (Url path)
    {
        super (null, null);
        _path = path;
    }

    /**
     * The directory of the project.
     */
    public Url getProjectPath ()
    {
        return _path;
    }

    /**
     * Return the node of the given file, made of the class registered for
     * its extension when there is none yet.
     */
    public FileNode getNode (Url url)
    {
        FileNode node = (FileNode) _nodes.get (url);
        return (node != null) ? node : FileNode.newNode (this, url);
    }

    void putNode (FileNode node, Url old, Url url)
        throws DuplicateNodeException
    {
        if (_nodes.containsKey (url))
            throw new DuplicateNodeException (url.toString ());
        _nodes.remove (old);
        _nodes.put (url, node);
    }

    /**
     * Notify the views of changed children; the stand-in has no views.
     */
    public void fireChildrenChanged (Node node)
    {
    }

    /**
     * Notify the views of a changed node; the stand-in has no views.
     */
    public void fireNodeChanged (Node node)
    {
    }

    /**
     * Re-read the project; the stand-in keeps no other state.
     */
    public void refresh ()
    {
    }
}
