// Stand-in of the NetBeans 3 Open API (host not served): a place windows are docked in.
package org.openide.windows;

import java.util.HashSet;
import java.util.Set;

/**
 * A place of a workspace where windows are docked.
 */
public class Mode {

    private final String _name;
    private final Set _docked = new HashSet ();

    Mode (String name) {
        _name = name;
    }

    public String getName () {
        return _name;
    }

    public void dockInto (TopComponent tc) {
        _docked.add (tc);
    }

    boolean isDocked (TopComponent tc) {
        return _docked.contains (tc);
    }
}
