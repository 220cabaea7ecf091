package kodo.jdbc.integration.eclipse;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;

import kodo.util.ClassResolver;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

import serp.util.Localizer;

/**
 * Classloader for use when running the Kodo system within Eclipse. This
 * classloader searches for a resources by first checking the project
 * directories and secondly by asking the plugin.
 */
public class PluginClassLoader
    extends URLClassLoader
    implements ClassResolver
{
    /**
     * FILE_PREFIX is read from messages and prefixed to every classpath entry to make a URL.
     */
    private static Localizer _loc = Localizer.forPackage(PluginClassLoader.class);
    private static final String FILE_PREFIX;
    private static ClassLoader loader;
    
    static
    {
        FILE_PREFIX = _loc.get("classloader.file.url");
        
        // get any old classloader to fall back if necessary
        loader = PluginClassLoader.class.getClassLoader();
    }

    public PluginClassLoader()
    {
        // The classpath is computed once, when the loader is made; later project changes need a
        // new loader.
        super(getProjectClasspath());
    }

    public ClassLoader getClassLoader(Class cls, ClassLoader env)
    {
        // Kodo uses this loader for every class, whatever class and context loader it is given.
        return this;
    }

    protected Class findClass(String name)
        throws ClassNotFoundException
    {
        getURLs();

        try
        {
            // Project URLs are searched first, then the plugin's loader.
            return super.findClass(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // not found in the URLs; ask the old loader, just in case
            try
            {
                return Class.forName(name, false, loader);
            }
            catch (ClassNotFoundException cnfe2)
            {
            }

            // still not found; throw original exception
            throw cnfe;
        }
    }

    /**
     * Search the Eclipse project model for the defined classpath.
     */
    private static URL[] getProjectClasspath()
    {
        List urls = new LinkedList();
        try
        {
            IWorkspaceRoot root = KodoPlugin.getWorkspace().getRoot();
            IJavaModel model = JavaCore.create(root);
            IJavaProject[] projects = model.getJavaProjects();
            // Classpaths of all Java projects in the workspace are merged into one list;
            // duplicates are kept.
            for (int i = 0; i < projects.length; i++)
            {
                if (projects[i] != null)
                {
                    IClasspathEntry[] entries =
                        projects[i].getResolvedClasspath(true);
                    IPath path;
                    URL url;
                    for (int j = 0; j < entries.length; j++)
                    {
                        // Project entries are skipped because every project's output folder is
                        // added separately below.
                        if (entries[j].getEntryKind()
                            == IClasspathEntry.CPE_PROJECT)
                            continue;

                        path = filterPath(root, entries[j].getPath());
                        url = toURL(path);
                        urls.add(url);
                    }
                    path = filterPath(root, projects[i].getOutputLocation());
                    url = toURL(path);
                    urls.add(url);
                }
            }
        }
        catch (Exception jme)
        {
            // Any failure ends the scan; the URLs collected so far are still used.
            logError(jme);
        }

        return (URL[]) urls.toArray(new URL[urls.size()]);
    }

    /**
     * Return the URL of the given path.
     */
    private static URL toURL(IPath path)
        throws MalformedURLException
    {
        String url = FILE_PREFIX + path;
        // URLClassLoader treats a URL as a directory only if it ends in "/", and otherwise as a
        // jar.
        if (path.toFile().isDirectory())
            url += "/";
        return new URL(url);
    }

    /**
     * Return fully-qualified path of maybe-relative path.
     */
    private static IPath filterPath(IWorkspaceRoot root, IPath path)
    {
        // Workspace-relative paths resolve through the resource tree; paths outside the workspace
        // are used as given.
        IResource res = root.findMember(path);
        if (res == null)
            return path.makeAbsolute();
        return res.getLocation().makeAbsolute();
    }

    /**
     * Reports the given error to the view or the plugin log.
     */
    static void logError(Throwable t)
    {
        // print the error to the deploying VM's output stream
        // and to the view or the plug-in's log
        t.printStackTrace(System.out);
        KodoView view = KodoView.getView();
        if (view == null)
        {
            // Without an open view, the error goes to the plugin log at WARN level instead.
            KodoPlugin.getDefault().getPluginLog(KodoView.WARN).error(
                _loc.get("classloader.unknown", t), t);
        }
        else
            view.getOutputLog().error(_loc.get("classloader.unknown", t));
    }
}
