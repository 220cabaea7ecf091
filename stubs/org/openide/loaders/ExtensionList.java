// Stand-in of the NetBeans 3 Open API (host not served): a list of file extensions.
package org.openide.loaders;

import java.util.HashSet;
import java.util.Set;

import org.openide.filesystems.FileObject;

/**
 * File extensions a loader recognizes.
 */
public class ExtensionList {

    private final Set _exts = new HashSet ();

    public synchronized void addExtension (String ext) {
        _exts.add (ext);
    }

    public synchronized boolean isRegistered (FileObject fo) {
        return !fo.isFolder () && _exts.contains (fo.getExt ());
    }
}
