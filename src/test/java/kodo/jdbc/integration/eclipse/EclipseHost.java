package kodo.jdbc.integration.eclipse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.framework.Bundle;

/**
 * Does the part of a running Eclipse that the plug-in reaches: the plug-in
 * instance with its preference store and log, a workbench window whose page
 * shows the plug-in's view, and workspace resources over local files. The
 * platform that calls the plug-in's descriptor constructor (OSGi with the
 * compatibility layer) does not run in a test, so the plug-in object is
 * allocated without it; the workspace and Java model are not running either.
 */
class EclipseHost {

    /**
     * The plug-in id. The bundle proxy also returns it for every call except hashCode and equals.
     */
    static final String ID = "kodo.jdbc.integration.eclipse";
    static final PreferenceStore STORE = new PreferenceStore();
    /**
     * Collects every status logged through the plug-in. Static, so tests clear it before counting.
     */
    static final List<IStatus> LOGGED = new ArrayList<IStatus>();
    static Shell shell;
    static KodoView view;

    /**
     * Start the host once: plug-in, shell and open view.
     */
    static synchronized void start() throws Exception {
        // setUp calls this before every test. The shell, view and plug-in are made only once per
        // JVM.
        if (shell != null)
            return;
        shell = new Shell(Display.getDefault());
        view = new KodoView();
        // The view's panes become the shell's children, which is where text() looks for them.
        view.createPartControl(shell);

        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField
            ("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        // allocateInstance runs no constructor, so the id, the static default instance and the
        // bundle are set by hand next. Any other field keeps its zero value.
        KodoPlugin plugin = (KodoPlugin) u.getClass().getMethod
            ("allocateInstance", Class.class).invoke(u, HostPlugin.class);
        set(KodoPlugin.class, plugin, "id", ID);
        set(KodoPlugin.class, null, "plugin", plugin);
        set(Plugin.class, plugin, "bundle", Proxy.newProxyInstance
            (EclipseHost.class.getClassLoader(), new Class[]{ Bundle.class },
            (p, m, args) -> m.getName().equals("hashCode") ? (Object) 0
            : m.getName().equals("equals") ? (Object) (p == args[0]) : ID));
        // Every status logged through the plug-in is appended to LOGGED.
        plugin.getLog().addLogListener((status, id) -> LOGGED.add(status));
    }

    private static void set(Class<?> type, Object obj, String name,
        Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, value);
    }

    /**
     * Text shown in the view's first (output) or second (log) pane.
     */
    static String text(int pane) {
        // Assumes each pane is a direct child Composite of the shell, with the StyledText as its
        // first child.
        Control group = shell.getChildren()[pane];
        return ((StyledText) ((Composite) group).getChildren()[0]).getText();
    }

    /**
     * A workspace resource of the given type over a local file.
     */
    static <T> T resource(Class<T> type, final File file) {
        // Only the listed methods act on the file. Other boolean methods answer false and the rest
        // null. For any other primitive return type the proxy throws, since null cannot be
        // unboxed.
        return type.cast(Proxy.newProxyInstance(EclipseHost.class.
            getClassLoader(), new Class[]{ type }, (p, m, args) -> {
                String name = file.getName();
                switch (m.getName()) {
                case "getFileExtension":
                    int dot = name.lastIndexOf('.');
                    // With no dot the answer is null. For "PluginTarget.jdo" it is "jdo".
                    return (dot < 0) ? null : name.substring(dot + 1);
                case "getLocation":
                    return new Path(file.getAbsolutePath());
                case "getParent":
                    return resource(IFolder.class, file.getParentFile());
                case "accept":
                    visit(file, (IResourceVisitor) args[0]);
                    return null;
                case "toString":
                    return file.toString();
                default:
                    return (m.getReturnType() == boolean.class) ? Boolean.FALSE
                        : null;
                }
            }));
    }

    private static void visit(File file, IResourceVisitor visitor)
        throws Exception {
        // A file is visited once. A folder's children are visited only when the visitor returns
        // true for the folder.
        if (!file.isDirectory()) {
            visitor.visit(resource(IFile.class, file));
            return;
        }
        if (!visitor.visit(resource(IFolder.class, file)))
            return;
        // Children come in the order listFiles returns them, which is not defined.
        for (File child : file.listFiles())
            visit(child, visitor);
    }

    /**
     * The chain workbench, window, page leads to the host's shell and view. Every other call
     * returns null.
     */
    static Object ui(Class<?> type) {
        return Proxy.newProxyInstance(EclipseHost.class.getClassLoader(),
            new Class[]{ type }, (p, m, args) -> {
                switch (m.getName()) {
                case "getActiveWorkbenchWindow":
                    return ui(IWorkbenchWindow.class);
                case "getActivePage":
                    return ui(IWorkbenchPage.class);
                case "getShell":
                    return shell;
                case "findView":
                    // Only the view's own id finds it.
                    return KodoView.VIEW_NAME.equals(args[0]) ? view : null;
                default:
                    return null;
                }
            });
    }

    /**
     * The plug-in as the running workbench has it.
     */
    static class HostPlugin extends KodoPlugin {

        private HostPlugin() {
            // start makes instances with allocateInstance, so this constructor does not run there.
            super(null);
        }

        public IPreferenceStore getPreferenceStore() {
            return STORE;
        }

        public IWorkbench getWorkbench() {
            return (IWorkbench) ui(IWorkbench.class);
        }
    }
}
