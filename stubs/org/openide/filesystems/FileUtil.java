// Stand-in of the NetBeans 3 Open API (host not served): file helpers.
package org.openide.filesystems;

import java.io.File;
import java.io.IOException;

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

    /**
     * The file of the given path in the folder, made with its folders if
     * missing.
     */
    public static FileObject createData (FileObject folder, String path)
        throws IOException {
        File file = new File (folder.getFile (), path);
        file.getParentFile ().mkdirs ();
        file.createNewFile ();
        return new FileObject (folder.getFileSystem (), file);
    }
}
