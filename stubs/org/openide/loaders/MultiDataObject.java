// Stand-in of the NetBeans 3 Open API (host not served): an object with a set of cookies.
package org.openide.loaders;

import java.io.Serializable;

import org.openide.filesystems.FileObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;

/**
 * An object whose cookies are kept in a set.
 */
public class MultiDataObject extends DataObject {

    private final CookieSet _cookies = new CookieSet ();
    private final Entry _primary = new Entry ();

    public MultiDataObject (FileObject fo, DataLoader loader) {
        // The loader is ignored here; NetBeans keeps it as the object's loader.
        super (fo);
    }

    public final Entry getPrimaryEntry () {
        return _primary;
    }

    protected final CookieSet getCookieSet () {
        return _cookies;
    }

    public Node.Cookie getCookie (Class type) {
        Node.Cookie cookie = _cookies.getCookie (type);
        return (cookie != null) ? cookie : super.getCookie (type);
    }

    /**
     * A file of the object.
     */
    public class Entry implements Serializable {

        public MultiDataObject getDataObject () {
            return MultiDataObject.this;
        }
    }
}
