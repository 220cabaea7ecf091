package kodo.jdbc.integration.netbeans;

import org.openide.filesystems.FileObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;

/**
 * Recognizes JDO metadata files (*.jdo).
 */
public class JDODataLoader
    extends UniFileLoader {

    public JDODataLoader () {
        // The data object class is named here and must match what createMultiObject builds.
        super ("kodo.jdbc.integration.netbeans.JDODataObject");
        getExtensions ().addExtension ("jdo");
    }

    protected MultiDataObject createMultiObject (FileObject primary) {
        return new JDODataObject (primary, this);
    }
}
