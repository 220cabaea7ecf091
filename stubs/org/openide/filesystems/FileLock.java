// Stand-in of the NetBeans 3 Open API (host not served): a lock on a file.
package org.openide.filesystems;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A lock on one file; a locked file cannot be locked again until the lock
 * is released.
 */
public class FileLock {

    private static final Set _locked = new HashSet ();

    private final File _file;
    private boolean _valid = true;

    private FileLock (File file) {
        _file = file;
    }

    static FileLock lock (File file) throws IOException {
        synchronized (_locked) {
            // A second lock gives a plain IOException here; NetBeans throws
            // FileAlreadyLockedException.
            if (!_locked.add (file))
                throw new IOException (file + " is locked");
        }
        return new FileLock (file);
    }

    public boolean isValid () {
        return _valid;
    }

    boolean isValid (File file) {
        return _valid && _file.equals (file);
    }

    public void releaseLock () {
        synchronized (_locked) {
            if (_valid)
                _locked.remove (_file);
            _valid = false;
        }
    }
}
