// Stand-in of the NetBeans 3 Open API (host not served): a window of the IDE.
package org.openide.windows;

import java.awt.Image;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

import org.openide.TopManager;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

/**
 * A window docked in a mode of a workspace.
 */
public class TopComponent extends JComponent implements Externalizable {

    public static final int CLOSE_EACH = 0;

    private static final Registry _registry = new Registry ();

    private Image _icon = null;

    public TopComponent () {
    }

    public TopComponent (DataObject obj) {
        setName (obj.getName ());
    }

    public static Registry getRegistry () {
        return _registry;
    }

    /**
     * Each window here closes on its own, whatever the operation.
     */
    public void setCloseOperation (int op) {
    }

    public Image getIcon () {
        return _icon;
    }

    public void setIcon (Image icon) {
        _icon = icon;
    }

    /**
     * Make this the active window, with the given nodes selected.
     */
    public final void setActivatedNodes (Node[] nodes) {
        // Nodes go to the registry at once here, even when this window is not the active one.
        _registry._nodes = nodes;
    }

    public AccessibleContext getAccessibleContext () {
        if (accessibleContext == null)
            accessibleContext = new AccessibleJComponent () {
            };
        return accessibleContext;
    }

    public void open () {
        open (null);
    }

    public void open (Workspace ws) {
        synchronized (_registry) {
            _registry._opened.add (this);
        }
    }

    public boolean isOpened () {
        synchronized (_registry) {
            return _registry._opened.contains (this);
        }
    }

    /**
     * Close the window if it allows it.
     */
    public boolean close () {
        Workspace ws = TopManager.getDefault ().getWindowManager ().
            getCurrentWorkspace ();
        if (!canClose (ws, true))
            return false;
        synchronized (_registry) {
            _registry._opened.remove (this);
        }
        componentClosed ();
        return true;
    }

    public boolean canClose (Workspace ws, boolean last) {
        return true;
    }

    protected void componentClosed () {
    }

    public void writeExternal (ObjectOutput out) throws IOException {
    }

    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException {
    }

    /**
     * The open windows and the nodes of the active one.
     */
    public static class Registry {

        private final Set _opened = new HashSet ();
        private Node[] _nodes = new Node[0];

        public synchronized Set getOpened () {
            return new HashSet (_opened);
        }

        public Node[] getActivatedNodes () {
            return _nodes;
        }
    }
}
