// Stand-in of the NetBeans 3 Open API (host not served): opens an object in a window.
package org.openide.loaders;

import java.io.IOException;
import java.io.Serializable;

import org.openide.windows.CloneableTopComponent;

/**
 * Opens the window that edits an object.
 */
public abstract class OpenSupport {

    protected final Env env;
    private CloneableTopComponent _window = null;

    public OpenSupport (MultiDataObject.Entry entry) {
        env = new Env (entry.getDataObject ());
    }

    /**
     * Open the window, a new one if none is open.
     */
    public void open () {
        if (_window == null || !_window.isOpened ())
            _window = createCloneableTopComponent ();
        _window.open ();
    }

    protected abstract CloneableTopComponent createCloneableTopComponent ();

    /**
     * The object edited, told of the window's changes.
     */
    public static class Env implements Serializable {

        private final DataObject _obj;

        public Env (DataObject obj) {
            _obj = obj;
        }

        public void markModified () throws IOException {
            _obj.setModified (true);
        }

        public void unmarkModified () {
            _obj.setModified (false);
        }
    }
}
