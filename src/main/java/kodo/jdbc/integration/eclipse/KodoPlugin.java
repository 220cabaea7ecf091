package kodo.jdbc.integration.eclipse;

import com.belridex.log.AbstractLog;
import com.belridex.log.Log;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import serp.util.Localizer;
import serp.util.Strings;

/**
 *  Primary plugin for Kodo Eclipse integration.
 */
public class KodoPlugin
    extends AbstractUIPlugin {
    static Class classKodoPlugin;
    static Class classEnhancerBuilder;
    private static Localizer _loc = Localizer.forPackage((classKodoPlugin == null ? (classKodoPlugin =
                                                                                         loadClass
                                                                                             ("kodo.jdbc.integration.eclipse.KodoPlugin")) :
                                                          classKodoPlugin));
    /**
     * The builder id is the builder's fully qualified class name.
     */
    public static final String BUILDER_ID = (classEnhancerBuilder == null ?
                                             (classEnhancerBuilder = loadClass(
                                                  "kodo.jdbc.integration.eclipse.EnhancerBuilder")) :
                                             classEnhancerBuilder).getName();
    /**
     * Set by the constructor; getDefault and the static helpers return null or fail until the
     * plugin has been created.
     */
    private static KodoPlugin plugin;
    private final String id;

    public KodoPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        this.id = descriptor.getUniqueIdentifier();
        plugin = this;
    }

    /**
     *  Returns the shared instance.
     */
    public static KodoPlugin getDefault() {
        return plugin;
    }

    /**
     *  Returns the Java model for the workspace.
     */
    public static IJavaModel getModel() {
        return JavaCore.create(getWorkspace().getRoot());
    }

    /**
     *  Returns the workspace instance.
     */
    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     *  Returns the active workbench window.
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        // Throws if the plugin instance does not exist yet.
        return getDefault().getWorkbench().getActiveWorkbenchWindow();
    }

    /**
     * Returns null when there is no active workbench window.
     */
    public static IWorkbenchPage getActivePage() {
        IWorkbenchWindow w = getActiveWorkbenchWindow();

        if (w != null) {
            return w.getActivePage();
        }

        return null;
    }

    /**
     *  Return the id for this plugin.
     */
    public static String getId() {
        return getDefault().id;
    }

    /**
     *  Return a combination of the given plugin id concatenated to this
     *  plugin's id.
     */
    public static String getFullId(String id) {
        // For example, a plugin id "p" and id "x" give "p.x".
        return new StringBuffer().append(getId()).append(".").append(id).toString();
    }

    /**
     *  Split the given string from the localizer into its comma-separated
     *  tokens. No error if the number of tokens is incorrect.
     */
    public static String[] parse(Localizer loc, String id) {
        return parse(loc, id, -1);
    }

    /**
     *  Split the given string from the localizer into its comma-separated
     *  tokens. Throw an error if the number of tokens is incorrect.
     */
    public static String[] parse(Localizer loc, String id, int verify) {
        String full = loc.get(id);
        // The limit 0 passed to split keeps all tokens.
        String[] split = Strings.split(full, ",", 0);

        // A verify of zero or less skips the count check.
        if ((verify > 0) && (split.length != verify)) {
            throw new IllegalArgumentException(new StringBuffer().append(split.length).append
                                                   ("!=").append(verify).toString());
        }

        return split;
    }

    /**
     *  Parse the given string into an RGB value. Returns null if
     *  the number parses fail.
     */
    public static RGB parseRGB(Localizer loc, String id) {
        // Expects three comma-separated integers, such as "255,0,0"; a count other than three
        // throws rather than returning null.
        String[] rgb = parse(loc, id, 3);

        try {
            return new RGB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]),
                           Integer.parseInt(rgb[2]));
        } catch (NumberFormatException bfe) {
            return null;
        }
    }

    /**
     *  Return a kodo log for a kodo plugin.
     */
    public Log getPluginLog(int severity) {
        return new PluginLog(severity);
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

    private class PluginLog
        extends AbstractLog {
        private int _severity;

        public PluginLog(int severity) {
            _severity = severity;
        }

        /**
         * ERROR and WARNING logs pass only levels above 4; INFO passes 3 and up; OK passes 2 and
         * up; any other severity logs nothing.
         */
        protected boolean isEnabled(short level) {
            switch (_severity) {
            case IStatus.ERROR:
                return level > Log.WARN;

            case IStatus.WARNING:
                return level > Log.WARN;

            case IStatus.INFO:
                return level >= Log.INFO;

            case IStatus.OK:
                return level >= Log.DEBUG;

            default:
                return false;
            }
        }

        protected void log(short level, String message, Throwable t) {
            if (!isEnabled(level)) {
                return;
            }

            // Every entry is recorded with this log's own severity, whatever its level.
            KodoPlugin.this.getLog().log(new Status(_severity, KodoPlugin.getId(), 0, message, t));
        }
    }
}
