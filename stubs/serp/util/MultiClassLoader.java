// Small working stand-in for the serp.util.MultiClassLoader utility (not served
// in any available serp version): a class loader over several loaders.
package serp.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads classes and resources from the added loaders, in the order added.
 */
public class MultiClassLoader
    extends ClassLoader
{
    private final List _loaders = new ArrayList ();

    public MultiClassLoader ()
    {
        super (null);
    }

    /**
     * Add a loader; null and loaders already added are ignored.
     */
    public synchronized boolean addClassLoader (ClassLoader loader)
    {
        if (loader == null || _loaders.contains (loader))
            return false;
        return _loaders.add (loader);
    }

    public synchronized ClassLoader[] getClassLoaders ()
    {
        return (ClassLoader[]) _loaders.toArray
            (new ClassLoader[_loaders.size ()]);
    }

    protected Class findClass (String name)
        throws ClassNotFoundException
    {
        ClassLoader[] loaders = getClassLoaders ();
        for (int i = 0; i < loaders.length; i++)
        {
            try
            {
                return Class.forName (name, false, loaders[i]);
            }
            catch (ClassNotFoundException cnfe)
            {
            }
        }
        throw new ClassNotFoundException (name);
    }

    protected URL findResource (String name)
    {
        ClassLoader[] loaders = getClassLoaders ();
        for (int i = 0; i < loaders.length; i++)
        {
            URL url = loaders[i].getResource (name);
            if (url != null)
                return url;
        }
        return null;
    }

    protected Enumeration findResources (String name)
        throws IOException
    {
        Set urls = new LinkedHashSet ();
        ClassLoader[] loaders = getClassLoaders ();
        for (int i = 0; i < loaders.length; i++)
            urls.addAll (Collections.list (loaders[i].getResources (name)));
        return Collections.enumeration (urls);
    }
}
