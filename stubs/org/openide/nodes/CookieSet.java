// Stand-in of the NetBeans 3 Open API (host not served): the cookies of an object.
package org.openide.nodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cookies an object offers.
 */
public final class CookieSet {

    private final List _cookies = new ArrayList ();

    public synchronized void add (Node.Cookie cookie) {
        if (!_cookies.contains (cookie))
            _cookies.add (cookie);
    }

    public synchronized void remove (Node.Cookie cookie) {
        _cookies.remove (cookie);
    }

    /**
     * The first cookie of the given type, or null.
     */
    public synchronized Node.Cookie getCookie (Class type) {
        for (Iterator i = _cookies.iterator (); i.hasNext ();) {
            Object cookie = i.next ();
            if (type.isInstance (cookie))
                return (Node.Cookie) cookie;
        }
        return null;
    }
}
