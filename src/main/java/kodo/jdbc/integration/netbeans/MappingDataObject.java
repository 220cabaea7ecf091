package kodo.jdbc.integration.netbeans;

import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.nodes.CookieSet;
import org.openide.windows.CloneableTopComponent;

/**
 * A mapping file. It opens in a {@link MappingEditor}.
 */
public class MappingDataObject
    extends MultiDataObject {

    public MappingDataObject (FileObject fo, MappingDataLoader loader) {
        super (fo, loader);
        // Only the editor is added; unlike a JDO file, a mapping file gets no compiler support.
        getCookieSet ().add (new Editor ());
    }

    /**
     * The cookies, to which an editor adds itself while it has changes.
     */
    CookieSet getCookies () {
        // Package access so the editor can add and remove itself.
        return getCookieSet ();
    }

    /**
     * Opens the editor of this file.
     */
    private class Editor
        extends OpenSupport
        implements OpenCookie, EditCookie {

        Editor () {
            super (getPrimaryEntry ());
        }

        public void edit () {
            // Edit does the same as open.
            open ();
        }

        protected CloneableTopComponent createCloneableTopComponent () {
            return new MappingEditor (MappingDataObject.this, env);
        }
    }
}
