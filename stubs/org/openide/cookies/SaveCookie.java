// Stand-in of the NetBeans 3 Open API (host not served): a node with changes to save.
package org.openide.cookies;

import java.io.IOException;

import org.openide.nodes.Node;

/**
 * Saves the changes of its object.
 */
public interface SaveCookie extends Node.Cookie {

    void save () throws IOException;
}
