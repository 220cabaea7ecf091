// Stand-in of the NetBeans 3 Open API (host not served): a node that can be edited.
package org.openide.cookies;

import org.openide.nodes.Node;

/**
 * Edits its object.
 */
public interface EditCookie extends Node.Cookie {

    void edit ();
}
