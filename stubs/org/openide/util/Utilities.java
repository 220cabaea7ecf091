// Stand-in of the NetBeans 3 Open API (host not served): utilities.
package org.openide.util;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Utilities.
 */
public class Utilities {

    /**
     * The image of the given class path resource, or null if there is none.
     */
    public static Image loadImage (String resource) {
        if (resource == null)
            return null;
        if (resource.startsWith ("/"))
            resource = resource.substring (1);
        URL url = Utilities.class.getClassLoader ().getResource (resource);
        return (url == null) ? null : new ImageIcon (url).getImage ();
    }
}
