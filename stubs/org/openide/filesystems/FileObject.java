// Stand-in of the NetBeans 3 Open API (host not served): a file of a mounted file system.
package org.openide.filesystems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A file or folder of a {@link FileSystem}, read from the disk on each
 * call.
 */
public class FileObject implements Serializable {

    private final FileSystem _fs;
    private final File _file;

    FileObject (FileSystem fs, File file) {
        _fs = fs;
        _file = file;
    }

    File getFile () {
        return _file;
    }

    public FileSystem getFileSystem () {
        return _fs;
    }

    /**
     * The name without extension.
     */
    public String getName () {
        String name = getNameExt ();
        int dot = name.lastIndexOf ('.');
        return (dot <= 0) ? name : name.substring (0, dot);
    }

    public String getExt () {
        String name = getNameExt ();
        int dot = name.lastIndexOf ('.');
        return (dot <= 0) ? "" : name.substring (dot + 1);
    }

    public String getNameExt () {
        return _file.getName ();
    }

    public boolean isFolder () {
        return _file.isDirectory ();
    }

    /**
     * The folder of this file, or null for the root.
     */
    public FileObject getParent () {
        if (_file.equals (_fs.getRootDirectory ()))
            return null;
        return new FileObject (_fs, _file.getParentFile ());
    }

    /**
     * The file of the given relative path in this folder, or null.
     */
    public FileObject getFileObject (String path) {
        File file = new File (_file, path);
        return (file.exists ()) ? new FileObject (_fs, file) : null;
    }

    /**
     * Create an empty file of the given name in this folder.
     */
    public FileObject createData (String name) throws IOException {
        File file = new File (_file, name);
        if (!file.createNewFile ())
            throw new IOException (file + " exists");
        return new FileObject (_fs, file);
    }

    public FileLock lock () throws IOException {
        return FileLock.lock (_file);
    }

    /**
     * Write the file; the caller must hold its lock.
     */
    public OutputStream getOutputStream (FileLock lock) throws IOException {
        if (lock == null || !lock.isValid (_file))
            throw new IOException (_file + " is not locked");
        return new FileOutputStream (_file);
    }

    /**
     * Nothing is cached, so there is nothing to refresh.
     */
    public void refresh () {
    }

    public boolean equals (Object o) {
        return o instanceof FileObject && ((FileObject) o)._file.equals (_file);
    }

    public int hashCode () {
        return _file.hashCode ();
    }
}
