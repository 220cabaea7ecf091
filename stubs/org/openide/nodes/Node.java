// Stand-in of the NetBeans 3 Open API (host not served): a node of the IDE's explorer.
package org.openide.nodes;

/**
 * A node in the explorer, offering cookies.
 */
public abstract class Node {

    public abstract Node getParentNode ();

    /**
     * The cookie of the given type the node offers, or null.
     */
    public abstract Cookie getCookie (Class type);

    /**
     * Marks what a node offers.
     */
    public interface Cookie {
    }
}
