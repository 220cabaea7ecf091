// Stand-in of the JBuilder OpenTools API (host IDE, not served): adds the tasks a node needs to a build.
package com.borland.primetime.build;

import com.borland.primetime.node.Node;

public abstract class Builder
{
    /**
     * Add the tasks that build the given node to the process.
     */
    public abstract void updateBuildProcess (BuildProcess process, Node node);
}
