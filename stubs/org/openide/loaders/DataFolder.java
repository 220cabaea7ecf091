// Stand-in of the NetBeans 3 Open API (host not served): the object of a folder.
package org.openide.loaders;

import org.openide.filesystems.FileObject;

/**
 * The object of a folder.
 */
public class DataFolder extends MultiDataObject {

    DataFolder (FileObject fo) {
        super (fo, null);
    }
}
