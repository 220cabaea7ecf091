// Stand-in of the NetBeans 3 Open API (host not served): a mounted file system.
package org.openide.filesystems;

import java.io.File;
import java.io.IOException;

/**
 * A tree of files under a root directory.
 */
public abstract class FileSystem {

    private File _root;

    void setRoot (File root) {
        _root = root;
    }

    File getRootDirectory () {
        return _root;
    }

    public FileObject getRoot () {
        return new FileObject (this, _root);
    }

    /**
     * The file of the given path from the root, with '/' separators, or
     * null.
     */
    public FileObject findResource (String name) {
        return getRoot ().getFileObject (name);
    }

    /**
     * The file under the root for the given file, or null.
     */
    FileObject find (File file) {
        for (File f = file; f != null; f = f.getParentFile ())
            if (f.equals (_root))
                return new FileObject (this, file);
        return null;
    }

    public void runAtomicAction (AtomicAction action) throws IOException {
        // The action just runs here; NetBeans also holds back change events until it ends.
        action.run ();
    }

    /**
     * Changes to the file system made as one.
     */
    public interface AtomicAction {

        void run () throws IOException;
    }
}
