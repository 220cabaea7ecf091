/*
 * Runs the enhancer on the absolute paths of the selected files, using a configuration built from
 * the plugin preferences and a plugin class loader. Any exception propagates to the base class's
 * run, which logs it under the enhancer failure message.
 */
package kodo.jdbc.integration.eclipse;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Shell;

import serp.util.Localizer;

/**
 *  Enhances all selected source files.
 */
public class EnhancerAction extends AbstractMetadataAction {
    static Class classEnhancerAction;
    private static Localizer _loc = Localizer.forPackage((classEnhancerAction == null ? (classEnhancerAction =
                                                                                            loadClass
                                                                                                ("kodo.jdbc.integration.eclipse.EnhancerAction")) :
                                                         classEnhancerAction));

    public void handleFiles(IFile[] resources, KodoView view, Shell shell)
        throws Exception {
        ClassLoader loader = new PluginClassLoader();

        JDOConfiguration conf = KodoPreferencePage.getConfiguration();

        // The paths come from getFilePaths, which reads the same selection that was passed in as
        // resources.
        JDOEnhancer.run(conf, getFilePaths(), null, null, loader, null, true, true);
    }

    protected String getErrorString() {
        return _loc.get("enhancer.failure");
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
}
