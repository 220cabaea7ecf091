package kodo.jdbc.ide.meta;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's classes from the workbench class path. Listeners hear
 * each class about to be loaded and each class loaded, for example to
 * offer compiling a class whose source is newer.
 */
public class IdeClassLoader
    extends URLClassLoader
{
    private List _listeners = new ArrayList ();

    public IdeClassLoader (ClassLoader parent)
    {
        super (new URL[0], parent);
    }

    /**
     * Add a directory or jar to the paths searched.
     */
    public void addPath (File path)
        throws MalformedURLException
    {
        // File.toURI ends an existing directory's URL with a slash, which URLClassLoader needs to
        // search it as a directory rather than a jar.
        addURL (path.getAbsoluteFile ().toURI ().toURL ());
    }

    public synchronized void addClassLoaderListener (Listener listener)
    {
        // Copy on write: loadClass reads the list without locking, and a list once published is
        // never changed. An add or remove during a load takes effect from the next load.
        List copy = new ArrayList (_listeners);
        copy.add (listener);
        _listeners = copy;
    }

    public synchronized void removeClassLoaderListener (Listener listener)
    {
        List copy = new ArrayList (_listeners);
        copy.remove (listener);
        _listeners = copy;
    }

    /**
     * Load the class without telling the listeners.
     */
    public Class locateClass (String name)
        throws ClassNotFoundException
    {
        // Calls the superclass directly, so the override below and its listener calls are skipped.
        return super.loadClass (name, false);
    }

    protected Class loadClass (String name, boolean resolve)
        throws ClassNotFoundException
    {
        // Read once, so the before and after calls of one load reach the same listeners.
        List listeners = _listeners;
        for (int i = 0; i < listeners.size (); i++)
            ((Listener) listeners.get (i)).beforeLoadClass (this, name);
        // If loading throws, afterLoadClass is not called, though beforeLoadClass was.
        Class cls = super.loadClass (name, resolve);
        for (int i = 0; i < listeners.size (); i++)
            ((Listener) listeners.get (i)).afterLoadClass (this, name, cls);
        return cls;
    }

    /**
     * Hears classes being loaded.
     */
    public static interface Listener
    {
        public void beforeLoadClass (IdeClassLoader loader, String name);

        public void afterLoadClass (IdeClassLoader loader, String name,
            Class cls);
    }
}
