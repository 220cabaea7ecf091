// Stand-in of the JBuilder OpenTools API (host IDE, not served): a Java project in a directory, its sources in src and its classes in classes.
package com.borland.jbuilder.node;

import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.paths.ProjectPathSet;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;

public class JBProject
    extends Project
{
    static
    {
        FileNode.registerFileNodeClass ("java", "Java source",
            JavaFileNode.class, null);
        FileNode.registerFileNodeClass ("class", "Java class",
            ClassFileNode.class, null);
    }

    private final ProjectPathSet _paths;
    private final JotPackages _jot = new JotPackages ();

    public JBProject (File dir)
    {
        super (new Url (dir));
        setProperty ("OutPath", "classes");
        _paths = new ProjectPathSet (new Url (new File (dir, "src")),
            new Url (new File (dir, "classes")));
    }

    public ProjectPathSet getPaths ()
    {
        return _paths;
    }

    public JotPackages getJotPackages ()
    {
        return _jot;
    }
}
