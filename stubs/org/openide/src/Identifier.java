// Stand-in of the NetBeans 3 Open API (host not served): a name in the Java source model.
package org.openide.src;

import java.io.Serializable;

/**
 * A possibly qualified name.
 */
public final class Identifier implements Serializable {

    private final String _full;

    private Identifier (String full) {
        _full = full;
    }

    public static Identifier create (String full) {
        return new Identifier (full);
    }

    /**
     * The name without package.
     */
    public String getName () {
        return _full.substring (_full.lastIndexOf ('.') + 1);
    }

    public String getFullName () {
        return _full;
    }
}
