package kodo.jdbc.integration.eclipse;

import com.belridex.ide.IdeException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.Before;
import org.junit.Test;

import serp.bytecode.Project;

import static org.junit.Assert.*;

/**
 * The plug-in's jobs, called as the host calls them.
 */
public class KodoPluginTest {

    /**
     * Preference key for the properties file. STORE is static, so it is reset before every test to
     * drop the file that testPreferencePage names.
     */
    private static final String FILE = "kodo.jdbc.integration.eclipseFile";

    private File _folder;
    private File _class;

    @Before
    public void setUp() throws Exception {
        EclipseHost.start();
        EclipseHost.STORE.setValue(FILE, "");
        // Needs the class as a file on disk, because File(URI) rejects a URI into a jar.
        // Enhancement rewrites this file in place.
        _class = new File(PluginTarget.class.getResource("PluginTarget.class").
            toURI());
        _folder = _class.getParentFile();
    }

    @Test
    public void testPluginLog() {
        EclipseHost.LOGGED.clear();
        KodoPlugin plugin = KodoPlugin.getDefault();
        // A log passes messages at or above its level. INFO keeps info and drops trace; ERROR
        // drops warn and keeps error, so two statuses arrive.
        plugin.getPluginLog(IStatus.INFO).info("shown");
        plugin.getPluginLog(IStatus.INFO).trace("hidden");
        plugin.getPluginLog(IStatus.ERROR).warn("hidden");
        plugin.getPluginLog(IStatus.ERROR).error("failed");
        assertEquals(2, EclipseHost.LOGGED.size());
        assertEquals(IStatus.INFO, EclipseHost.LOGGED.get(0).getSeverity());
        assertEquals("failed", EclipseHost.LOGGED.get(1).getMessage());
        assertEquals("kodo.jdbc.integration.eclipse", EclipseHost.LOGGED.get(1).
            getPlugin());
    }

    @Test
    public void testBuilderEnhancesProjectFolder() throws Exception {
        IProject project = EclipseHost.resource(IProject.class, _folder);
        // Kept so the finally block restores the unenhanced class for the other tests.
        byte[] original = Files.readAllBytes(_class.toPath());
        try {
            // the workspace sets the builder's project
            EnhancerBuilder builder = new EnhancerBuilder();
            // setProject is declared on the superclass and not public, so it is looked up there
            // and made accessible.
            Method set = IncrementalProjectBuilder.class.getSuperclass().
                getDeclaredMethod("setProject", IProject.class);
            set.setAccessible(true);
            set.invoke(builder, project);
            // An auto build leaves the class alone. Only the full build enhances it.
            builder.build(IncrementalProjectBuilder.AUTO_BUILD, null, null);
            assertFalse(enhanced());
            builder.build(IncrementalProjectBuilder.FULL_BUILD, null, null);
            assertTrue(enhanced());
        } finally {
            Files.write(_class.toPath(), original);
        }
    }

    @Test
    public void testEnhancerActionEnhancesSelection() throws Exception {
        byte[] original = Files.readAllBytes(_class.toPath());
        try {
            EnhancerAction action = new EnhancerAction();
            action.init(null);
            // The selection mixes a metadata file with a plain string, which the action has to
            // skip.
            action.selectionChanged(null, new StructuredSelection(new Object[]{
                EclipseHost.resource(IFile.class, new File(_folder,
                "PluginTarget.jdo")), "not a file" }));
            action.run(new Action() {});
            assertTrue(enhanced());
            assertTrue(EclipseHost.text(0), EclipseHost.text(0).endsWith
                ("[INFO] Done.\n"));
        } finally {
            Files.write(_class.toPath(), original);
        }
    }

    @Test
    public void testMappingToolActions() throws Exception {
        // behind the licence check: the dictionary is made directly
        JDBCConfiguration conf = MappingToolTest.newConfiguration("plugintool");
        // The same loader serves as class resolver and as the tool's loader, so both find
        // PluginTarget.
        PluginClassLoader loader = new PluginClassLoader();
        conf.setClassResolver(loader);
        MappingToolAction[] actions = { new MappingToolAction.BuildSchema(),
            new MappingToolAction.Refresh(), new MappingToolAction.Drop() };
        // Expected table presence after each action in order: build creates it, refresh keeps it,
        // drop removes it. Reordering actions means reordering these.
        boolean[] tables = { true, true, false };
        for (int i = 0; i < actions.length; i++) {
            assertTrue(MappingTool.run(conf, actions[i].getAction(),
                new String[]{ _folder + "/PluginTarget.jdo" }, null,
                actions[i].getDefaultSchemaAction(), false, false, false,
                false, false, false, null, null, loader));
            // Opens the in-memory database that the "plugintool" configuration uses.
            Connection c = DriverManager.getConnection
                ("jdbc:hsqldb:mem:plugintool", "sa", "");
            assertEquals(tables[i], c.getMetaData().getTables(null, null,
                "PLUGINTARGET", null).next());
            c.close();
        }
    }

    @Test
    public void testMappingToolActionRefusedWithoutKey() throws Exception {
        // Driver and URL are set but no key, so the run must end in a LicenseException.
        EclipseHost.STORE.setValue("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbcDriver");
        EclipseHost.STORE.setValue("javax.jdo.option.ConnectionURL",
            "jdbc:hsqldb:mem:pluginaction");
        MappingToolAction action = new MappingToolAction.Refresh();
        action.init((IWorkbenchWindow) EclipseHost.ui(IWorkbenchWindow.class));
        action.selectionChanged(null, new StructuredSelection(EclipseHost.
            resource(IFile.class, new File(_folder, "PluginTarget.jdo"))));
        // the user presses OK in the mapping tool dialog
        final Display display = Display.getDefault();
        // Queued before run opens the modal dialog. The dialog's event loop runs this task, which
        // presses OK in the first other shell that has that button.
        display.asyncExec(() -> {
            for (Shell s : display.getShells())
                if (s != EclipseHost.shell && pressOK(s))
                    return;
        });
        action.run(new Action() {});
        String out = EclipseHost.text(0);
        assertTrue(out, out.startsWith("[ERROR] The mapping tool failed."));
        assertTrue(out, out.contains("LicenseException"));
        assertTrue(out, out.endsWith("[INFO] Done.\n"));
    }

    /**
     * Depth-first search for a button labelled "OK", which is sent a Selection event. Returns true
     * once one is pressed.
     */
    private static boolean pressOK(Control c) {
        if (c instanceof Button && "OK".equals(((Button) c).getText())) {
            c.notifyListeners(SWT.Selection, new Event());
            return true;
        }
        if (c instanceof Composite)
            for (Control child : ((Composite) c).getChildren())
                if (pressOK(child))
                    return true;
        return false;
    }

    @Test
    public void testViewShowsLog() throws Exception {
        KodoView view = KodoView.getView();
        // getView reaches the host's view through the workbench, window and page proxies.
        assertSame(EclipseHost.view, view);
        view.getOutputLog().info("one");
        // Trace is below the output pane's level, so it does not appear.
        view.getOutputLog().trace("hidden");
        view.getLogFactory().getLog("kodo.Tool").warn("two");
        view.getErrorStream().write("three\n".getBytes());
        view.getErrorStream().flush();
        assertEquals("[INFO] one\n", EclipseHost.text(0));
        assertEquals("[WARN] two\nthree\n", EclipseHost.text(1));
        // As the next assertion shows, getting the view again clears both panes.
        KodoView.getView();
        assertEquals("", EclipseHost.text(0) + EclipseHost.text(1));
    }

    @Test
    public void testPreferencePage() throws Exception {
        KodoPreferencePage page = new KodoPreferencePage();
        Shell shell = new Shell(Display.getDefault());
        page.createControl(shell);
        // Defaults are in place once the page control is made.
        assertEquals(-1, EclipseHost.STORE.getDefaultInt("kodo.FetchBatchSize"));
        assertTrue(page.isValid());
        setField(shell, "ConnectionURL", "jdbc:hsqldb:mem:page");
        assertTrue(page.performOk());
        shell.dispose();

        File props = File.createTempFile("kodo", ".properties");
        props.deleteOnExit();
        Files.write(props.toPath(), ("javax.jdo.option.ConnectionURL=x\n"
            + "javax.jdo.option.ConnectionUserName=fromfile\n").getBytes());
        EclipseHost.STORE.setValue(FILE, props.getPath());
        JDBCConfiguration conf = KodoPreferencePage.getConfiguration();
        // The URL typed in the page wins over the file's "x". The file supplies only the user
        // name, which the page leaves unset.
        assertEquals("jdbc:hsqldb:mem:page", conf.getConnectionURL());
        assertEquals("fromfile", conf.getConnectionUserName());

        // Once the named file is gone, getConfiguration must throw IdeException.
        props.delete();
        try {
            KodoPreferencePage.getConfiguration();
            fail();
        } catch (IdeException ie) {
        }
    }

    /**
     * Type the value into the text field after the given label.
     */
    private static void setField(Composite c, String label, String value) {
        // Assumes each text field comes right after its label among the same parent's children.
        Control[] cs = c.getChildren();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof Label && label.equals(((Label) cs[i]).
                getText()))
                ((Text) cs[i + 1]).setText(value);
            else if (cs[i] instanceof Composite)
                setField((Composite) cs[i], label, value);
        }
    }

    /**
     * An enhanced class declares PersistenceCapable. The interface is read from the class file
     * itself, not from the loaded class.
     */
    private boolean enhanced() {
        return Arrays.asList(new Project().loadClass(_class).
            getDeclaredInterfaceNames()).contains
            ("javax.jdo.spi.PersistenceCapable");
    }
}
