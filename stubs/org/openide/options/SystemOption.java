// Stand-in of the NetBeans 3 Open API (host not served): settings shown in the options window.
package org.openide.options;

import org.openide.util.SharedClassObject;

/**
 * Settings whose bean properties the options window shows.
 */
public abstract class SystemOption extends SharedClassObject {

    public abstract String displayName ();
}
