// Stand-in of the NetBeans 3 Open API (host not served): loads classes of the mounted file systems.
package org.openide.execution;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.windows.InputOutput;

/**
 * Loads classes and resources from the roots of the mounted file systems.
 */
public class NbClassLoader extends URLClassLoader {

    public NbClassLoader () {
        super (roots (), NbClassLoader.class.getClassLoader ());
    }

    public NbClassLoader (InputOutput io) {
        this ();
    }

    private static URL[] roots () {
        FileSystem[] fss = Repository.getDefault ().toArray ();
        URL[] urls = new URL[fss.length];
        try {
            for (int i = 0; i < fss.length; i++)
                urls[i] = FileUtil.toFile (fss[i].getRoot ()).toURI ().
                    toURL ();
        } catch (MalformedURLException mue) {
            throw new IllegalStateException (mue.toString ());
        }
        return urls;
    }
}
