// Stand-in of the NetBeans 3 Open API (host not served): a module's installer.
package org.openide.modules;

/**
 * Called by the IDE when the module is installed and at each start.
 */
public class ModuleInstall {

    public void installed () {
        restored ();
    }

    public void restored () {
    }
}
