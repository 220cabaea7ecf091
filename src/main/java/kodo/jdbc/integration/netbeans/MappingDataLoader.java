package kodo.jdbc.integration.netbeans;

import org.openide.filesystems.FileObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;

/**
 * Recognizes mapping files (*.mapping).
 */
public class MappingDataLoader
    extends UniFileLoader {

    public MappingDataLoader () {
        // The data object class is named here and must match what createMultiObject builds.
        super ("kodo.jdbc.integration.netbeans.MappingDataObject");
        getExtensions ().addExtension ("mapping");
    }

    protected MultiDataObject createMultiObject (FileObject primary) {
        return new MappingDataObject (primary, this);
    }
}
