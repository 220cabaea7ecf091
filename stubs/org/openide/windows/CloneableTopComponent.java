// Stand-in of the NetBeans 3 Open API (host not served): a window that can be cloned.
package org.openide.windows;

import org.openide.loaders.DataObject;

/**
 * A window of an object.
 */
public class CloneableTopComponent extends TopComponent {

    public CloneableTopComponent () {
    }

    public CloneableTopComponent (DataObject obj) {
        super (obj);
    }
}
