// Stand-in of the NetBeans 3 Open API (host not served): recognizes files.
package org.openide.loaders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openide.filesystems.FileObject;
import org.openide.util.SharedClassObject;

/**
 * Makes the data objects of the files it recognizes. The IDE installs the
 * loaders its modules declare by getting them here.
 */
public abstract class DataLoader extends SharedClassObject {

    /**
     * Getting a loader here also installs it; in NetBeans getLoader only returns the shared
     * instance.
     */
    private static final List _installed = new ArrayList ();

    /**
     * The shared, installed loader of the given class.
     */
    public static DataLoader getLoader (Class type) {
        DataLoader loader = (DataLoader) findObject (type, true);
        synchronized (_installed) {
            if (!_installed.contains (loader))
                _installed.add (loader);
        }
        return loader;
    }

    static DataObject findInstalled (FileObject fo) throws IOException {
        DataLoader[] loaders;
        synchronized (_installed) {
            loaders = (DataLoader[]) _installed.toArray
                (new DataLoader[_installed.size ()]);
        }
        for (int i = 0; i < loaders.length; i++) {
            DataObject obj = loaders[i].handleFindDataObject (fo);
            if (obj != null)
                return obj;
        }
        return null;
    }

    /**
     * The object of the file, or null if the file is not this loader's.
     */
    protected abstract DataObject handleFindDataObject (FileObject fo)
        throws IOException;
}
