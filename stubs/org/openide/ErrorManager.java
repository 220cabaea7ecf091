// Stand-in of the NetBeans 3 Open API (host not served): reports errors.
package org.openide;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports exceptions, with the messages annotated to them, and messages to
 * standard error.
 */
public class ErrorManager {

    public static final int WARNING = 0x10;
    public static final int ERROR = 0x100;

    private final Map _annotations = new WeakHashMap ();

    public synchronized Throwable annotate (Throwable t, String message) {
        _annotations.put (t, message);
        return t;
    }

    /**
     * Every call prints here whatever the severity; the NetBeans ErrorManager lets severity decide
     * how a notice is shown or logged.
     */
    public synchronized void notify (int severity, Throwable t) {
        Object msg = _annotations.get (t);
        System.err.println ((msg == null) ? t.toString () : msg + ": " + t);
    }

    public void log (int severity, String s) {
        System.err.println (s);
    }
}
