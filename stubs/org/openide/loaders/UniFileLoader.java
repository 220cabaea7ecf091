// Stand-in of the NetBeans 3 Open API (host not served): recognizes files by extension.
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;

/**
 * Makes one object per file with one of its extensions.
 */
public abstract class UniFileLoader extends DataLoader {

    private final ExtensionList _extensions = new ExtensionList ();

    /**
     * The class name is ignored here; NetBeans uses it as the representation class.
     */
    protected UniFileLoader (String representationClassName) {
    }

    public ExtensionList getExtensions () {
        return _extensions;
    }

    protected DataObject handleFindDataObject (FileObject fo)
        throws IOException {
        return (_extensions.isRegistered (fo)) ? createMultiObject (fo) : null;
    }

    protected abstract MultiDataObject createMultiObject (FileObject primary)
        throws IOException;
}
