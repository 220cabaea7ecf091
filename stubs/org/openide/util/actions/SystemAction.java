// Stand-in of the NetBeans 3 Open API (host not served): an action of the IDE.
package org.openide.util.actions;

import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;
import org.openide.util.Utilities;

/**
 * An action of which there is one instance per class.
 */
public abstract class SystemAction extends SharedClassObject
    implements ActionListener {

    public static SystemAction get (Class type) {
        return (SystemAction) findObject (type, true);
    }

    public abstract String getName ();

    public abstract HelpCtx getHelpCtx ();

    /**
     * The class path resource of the icon, or null.
     */
    protected String iconResource () {
        return null;
    }

    public Icon getIcon () {
        Image img = Utilities.loadImage (iconResource ());
        return (img == null) ? null : new ImageIcon (img);
    }
}
