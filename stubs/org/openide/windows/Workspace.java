// Stand-in of the NetBeans 3 Open API (host not served): a set of modes.
package org.openide.windows;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modes windows are docked in.
 */
public class Workspace {

    private final Map _modes = new LinkedHashMap ();

    /**
     * The mode the window is docked in, or null.
     */
    public synchronized Mode findMode (TopComponent tc) {
        for (Iterator i = _modes.values ().iterator (); i.hasNext ();) {
            Mode mode = (Mode) i.next ();
            if (mode.isDocked (tc))
                return mode;
        }
        return null;
    }

    /**
     * The mode of the given name, made if there is none.
     */
    public synchronized Mode createMode (String name, String displayName,
        URL icon) {
        Mode mode = (Mode) _modes.get (name);
        if (mode == null) {
            mode = new Mode (name);
            _modes.put (name, mode);
        }
        return mode;
    }
}
