package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;

import java.net.MalformedURLException;

import kodo.util.ClassResolver;

/**
 * Loads the classes of the IDE's active project from its class path and
 * source path; without a project, the plug-in's own classes.
 */
public class JBClassLoader
    extends ClassLoader {

    public JBClassLoader () {
        this (false);
    }

    /**
     * @param prefixSource whether the source path comes before the class
     * path
     */
    public JBClassLoader (boolean prefixSource) {
        // The project loader becomes the parent; this class defines no classes itself, so every
        // lookup goes to the parent.
        super (getProjectLoader (prefixSource));
    }

    /**
     * Read once at construction, so an existing loader never sees a later change of the active
     * project.
     */
    private static ClassLoader getProjectLoader (boolean prefixSource) {
        Browser browser = Browser.getActiveBrowser ();
        Project project = (browser == null) ? null
            : browser.getActiveProject ();
        // No browser or no open project: fall back to the plug-in's own loader.
        if (project == null)
            return JBClassLoader.class.getClassLoader ();
        try {
            return JBProjectLoader.getClassLoader (project, prefixSource);
        } catch (MalformedURLException mue) {
            // A bad path entry becomes an unchecked error that keeps only the message.
            throw new IllegalStateException (mue.toString ());
        }
    }

    /**
     * A resolver giving a new loader of the active project.
     */
    public static ClassResolver getResolver () {
        // Each call builds a loader for the project active at that moment.
        return getResolver (new JBClassLoader ());
    }

    /**
     * A resolver giving the given loader for every class.
     */
    public static ClassResolver getResolver (final ClassLoader loader) {
        // The context class and environment loader are ignored; the same loader is always
        // returned.
        return new ClassResolver () {
            public ClassLoader getClassLoader (Class context,
                ClassLoader env) {
                return loader;
            }
        };
    }
}
