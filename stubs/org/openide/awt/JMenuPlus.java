// Stand-in of the NetBeans 3 Open API (host not served): the IDE's menu.
package org.openide.awt;

import javax.swing.JMenu;

/**
 * A menu.
 */
public class JMenuPlus extends JMenu {
}
