// Stand-in of the NetBeans 3 Open API (host not served): an element of the Java source model.
package org.openide.src;

import java.io.Serializable;

import org.openide.nodes.Node;

/**
 * An element of a Java source, offering the cookies of its source.
 */
public abstract class Element implements Node.Cookie, Serializable {

    /**
     * The cookie of the given type, or null.
     */
    public Node.Cookie getCookie (Class type) {
        return null;
    }
}
