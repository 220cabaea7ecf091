// Stand-in of the NetBeans 3 Open API (host not served): file helpers.
package org.openide.filesystems;

import java.io.File;

/**
 * Helpers for files.
 */
public class FileUtil {

    /**
     * The local file of the file object.
     */
    public static File toFile (FileObject fo) {
        return fo.getFile ();
    }
}
