// Stand-in of the JBuilder OpenTools API (host IDE, not served): the node of a class file.
package com.borland.jbuilder.node;

import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

public class ClassFileNode
    extends FileNode
{
    public ClassFileNode (Project project, Node parent, Url url)
        throws DuplicateNodeException
    {
        super (project, parent, url);
    }
}
