// Stand-in of the NetBeans 3 Open API (host not served): maps URLs to files.
package org.openide.filesystems;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files of the mounted file systems for a URL.
 */
public class URLMapper {

    /**
     * The files of the mounted file systems at the given file: URL.
     */
    public static FileObject[] findFileObjects (URL url) {
        List fos = new ArrayList ();
        // Only file: URLs match here; NetBeans also maps jar: URLs.
        if ("file".equals (url.getProtocol ())) {
            File file;
            try {
                file = new File (url.toURI ());
            } catch (URISyntaxException use) {
                return new FileObject[0];
            }
            FileSystem[] fss = Repository.getDefault ().toArray ();
            for (int i = 0; i < fss.length; i++) {
                FileObject fo = fss[i].find (file);
                if (fo != null)
                    fos.add (fo);
            }
        }
        return (FileObject[]) fos.toArray (new FileObject[fos.size ()]);
    }
}
