// Stand-in of the NetBeans 3 Open API (host not served): a node that can be opened.
package org.openide.cookies;

import org.openide.nodes.Node;

/**
 * Opens its object.
 */
public interface OpenCookie extends Node.Cookie {

    void open ();
}
