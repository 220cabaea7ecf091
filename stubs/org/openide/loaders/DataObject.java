// Stand-in of the NetBeans 3 Open API (host not served): the object of a file.
package org.openide.loaders;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;

/**
 * The object the IDE shows for a file, made by the first installed loader
 * that recognizes the file.
 */
public class DataObject implements Node.Cookie, Serializable {

    private static final Map _objects = new HashMap ();

    private final FileObject _primary;
    private boolean _modified = false;
    private transient Node _node = null;

    DataObject (FileObject fo) {
        _primary = fo;
    }

    /**
     * The object of the given file.
     */
    public static DataObject find (FileObject fo) throws IOException {
        synchronized (_objects) {
            DataObject obj = (DataObject) _objects.get (fo);
            if (obj == null) {
                obj = DataLoader.findInstalled (fo);
                if (obj == null)
                    obj = (fo.isFolder ()) ? new DataFolder (fo)
                        : new DataObject (fo);
                _objects.put (fo, obj);
            }
            return obj;
        }
    }

    public FileObject getPrimaryFile () {
        return _primary;
    }

    public String getName () {
        return _primary.getName ();
    }

    public boolean isModified () {
        return _modified;
    }

    public void setModified (boolean modified) {
        // Only the flag is set here; NetBeans also fires PROP_MODIFIED and tracks modified
        // objects.
        _modified = modified;
    }

    /**
     * The cookie of the given type, or null.
     */
    public Node.Cookie getCookie (Class type) {
        return (type.isInstance (this)) ? this : null;
    }

    /**
     * The node showing this object; its parent is the node of the folder.
     */
    public Node getNodeDelegate () {
        if (_node == null) {
            _node = new Node () {
                public Node getParentNode () {
                    FileObject parent = _primary.getParent ();
                    try {
                        return (parent == null) ? null
                            : find (parent).getNodeDelegate ();
                    } catch (IOException ioe) {
                        return null;
                    }
                }

                public Node.Cookie getCookie (Class type) {
                    return DataObject.this.getCookie (type);
                }
            };
        }
        return _node;
    }
}
