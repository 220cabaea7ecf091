/*
 * On a full build, visits every resource in the project, collects the local files whose extension
 * equals EXT, and passes their absolute paths to the enhancer with the preference configuration.
 * Every other kind of build returns without doing anything. A failure is logged to the plugin
 * error log and then rethrown as a CoreException so that the build reports it. Null is returned
 * because the builder asks for no deltas of other projects.
 */
package kodo.jdbc.integration.eclipse;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import serp.util.Localizer;

/**
 *  Kodo enhancer.
 */
public class EnhancerBuilder
    extends IncrementalProjectBuilder {
    static Class classEnhancerBuilder;
    private static Localizer _loc = Localizer.forPackage((classEnhancerBuilder == null ? (classEnhancerBuilder =
                                                                                             loadClass
                                                                                                 ("kodo.jdbc.integration.eclipse.EnhancerBuilder")) :
                                                          classEnhancerBuilder));
    /**
     * Trimmed so that stray whitespace in the localized property does not break the comparison;
     * getFileExtension excludes the dot, so a resource named "a.x" yields "x".
     */
    public static final String EXT = _loc.get("enhancerbuilder.ext").trim();

    @Override public IProject[] build(int kind, Map args, IProgressMonitor monitor)
        throws CoreException {
        // Incremental and automatic builds skip enhancement entirely.
        if (kind != FULL_BUILD) {
            return null;
        }

        JDOConfiguration conf = KodoPreferencePage.getConfiguration();
        BuildVisitor visitor = new BuildVisitor();
        // The visitor is called for the project itself and for each resource under it.
        getProject().accept(visitor);

        // A set, so the same file found twice is enhanced once; HashSet order is unspecified, so
        // the order of the paths is too.
        Set files = visitor.getFiles();
        String[] paths = new String[files.size()];
        int index = 0;

        for (Iterator it = files.iterator(); it.hasNext(); index++) {
            paths[index] = ((File) it.next()).getAbsolutePath();
        }

        try {
            JDOEnhancer.run(conf, paths, null, null, new PluginClassLoader(), null, true, true);
        } catch (Throwable t) {
            // The message is also logged here because the exception alone might not reach the
            // plugin log.
            KodoPlugin.getDefault().getPluginLog(IStatus.ERROR).fatal(_loc.get
                                                                          ("enhancer.failure", t),
                                                                      t);

            throw new CoreException(new Status(IStatus.ERROR, KodoPlugin.getId(), 0, _loc.get
                                                                                          ("enhancer.failure",
                                                                                           t), t));
        }

        return null;
    }

    /**
     *  Load and return the given class.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private class BuildVisitor
        implements IResourceVisitor {
        private Set files = new HashSet();

        public Set getFiles() {
            return files;
        }

        /**
         * Always returns true, so the children of every container are visited; folders and the
         * project itself have no extension and never match EXT.
         */
        public boolean visit(IResource res)
            throws CoreException {
            String ext = res.getFileExtension();

            if (EXT.equals(ext)) {
                // Stored as an absolute File so that the same file compares equal in the set.
                files.add(res.getLocation().toFile().getAbsoluteFile());
            }

            return true;
        }
    }
}
