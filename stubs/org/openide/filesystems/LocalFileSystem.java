// Stand-in of the NetBeans 3 Open API (host not served): a file system of a local directory.
package org.openide.filesystems;

import java.io.File;

/**
 * The files of a local directory.
 */
public class LocalFileSystem extends FileSystem {

    public void setRootDirectory (File dir) {
        setRoot (dir.getAbsoluteFile ());
    }
}
