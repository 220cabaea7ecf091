// Stand-in of the NetBeans 3 Open API (host not served): a stream of an output tab.
package org.openide.windows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Collects the text written; {@link #toString} returns it.
 */
public class OutputWriter extends PrintWriter {

    public OutputWriter () {
        super (new StringWriter (), true);
    }

    public void reset () throws IOException {
        synchronized (lock) {
            ((StringWriter) out).getBuffer ().setLength (0);
        }
    }

    public String toString () {
        synchronized (lock) {
            return out.toString ();
        }
    }
}
