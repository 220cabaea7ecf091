// Stand-in of the JBuilder OpenTools API (host IDE, not served): the build system that tools register their builders with.
package com.borland.primetime.build;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import java.util.ArrayList;
import java.util.List;

public class BuildSystem
{
    private static final BuildSystem INSTANCE = new BuildSystem ();

    private final List _builders = new ArrayList ();

    public static BuildSystem getInstance ()
    {
        return INSTANCE;
    }

    public void registerBuilder (Builder builder)
    {
        _builders.add (builder);
    }

    /**
     * Make the project: every builder sees every node of its tree, then
     * the tasks run; false if a task stopped the build.
     */
    public boolean build (Project project)
    {
        BuildProcess process = new BuildProcess (project);
        update (process, project);
        return process.runTasks ();
    }

    private void update (BuildProcess process, Node node)
    {
        for (int i = 0; i < _builders.size (); i++)
            ((Builder) _builders.get (i)).updateBuildProcess (process, node);
        Node[] children = node.getChildren ();
        for (int i = 0; i < children.length; i++)
            update (process, children[i]);
    }
}
