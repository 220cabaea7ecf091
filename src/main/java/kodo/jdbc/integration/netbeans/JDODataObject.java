package kodo.jdbc.integration.netbeans;

import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.nodes.CookieSet;
import org.openide.windows.CloneableTopComponent;

/**
 * A JDO metadata file. It opens in a {@link JDOEditor}, and building it
 * enhances the classes it describes.
 */
public class JDODataObject
    extends MultiDataObject {

    public JDODataObject (FileObject fo, JDODataLoader loader) {
        super (fo, loader);
        // Compiler support makes a build enhance the classes the file describes.
        getCookieSet ().add (new JDOCompilerSupport (getPrimaryEntry ()));
        // One support object answers both the open and the edit cookie.
        getCookieSet ().add (new Editor ());
    }

    /**
     * The cookies, to which an editor adds itself while it has changes.
     */
    CookieSet getCookies () {
        // Package access so the editor can add and remove itself while it has changes.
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
            return new JDOEditor (JDODataObject.this, env);
        }
    }
}
