// Stand-in of the NetBeans 3 Open API (host not served): the IDE's windows.
package org.openide.windows;

/**
 * The workspaces of the IDE; there is one here.
 */
public class WindowManager {

    private final Workspace _current = new Workspace ();

    public Workspace getCurrentWorkspace () {
        return _current;
    }
}
