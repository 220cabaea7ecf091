// Stand-in of the NetBeans 3 Open API (host not served): the mounted file systems.
package org.openide.filesystems;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The file systems mounted in the IDE, which are its class path.
 */
public class Repository {

    private static final Repository _default = new Repository ();

    private final List _fss = new ArrayList ();
    private FileSystem _system = null;

    public static Repository getDefault () {
        return _default;
    }

    /**
     * The IDE's own file system, which holds the templates; the stand-in's
     * is a new temporary folder.
     */
    public synchronized FileSystem getDefaultFileSystem () {
        if (_system == null) {
            LocalFileSystem fs = new LocalFileSystem ();
            try {
                fs.setRootDirectory (Files.createTempDirectory ("nbsystem").
                    toFile ());
            } catch (IOException ioe) {
                throw new IllegalStateException (ioe.toString (), ioe);
            }
            _system = fs;
        }
        return _system;
    }

    public synchronized void addFileSystem (FileSystem fs) {
        _fss.add (fs);
    }

    public synchronized FileSystem[] toArray () {
        return (FileSystem[]) _fss.toArray (new FileSystem[_fss.size ()]);
    }

    /**
     * The first file of the given path in the mounted file systems, or
     * null.
     */
    public FileObject findResource (String name) {
        FileSystem[] fss = toArray ();
        for (int i = 0; i < fss.length; i++) {
            FileObject fo = fss[i].findResource (name);
            if (fo != null)
                return fo;
        }
        return null;
    }
}
