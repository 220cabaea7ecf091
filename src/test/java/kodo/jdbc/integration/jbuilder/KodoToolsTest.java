package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildSystem;
import com.borland.primetime.editor.EditorManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.Node;
import com.borland.primetime.properties.PropertyDialog;
import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.properties.GlobalProperty;
import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.license.LicenseException;
import com.belridex.log.Log;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.jdbc.sql.HSQLDictionary;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The plug-in as the IDE drives it: started by initOpenTool, in a browser
 * with a project whose sources are compiled into its classes directory.
 * Without a licence key the actions refuse; the tests of their work call
 * perform, behind that check.
 */
public class KodoToolsTest {

    private static File _dir;
    private static Browser _browser;
    private static JBProject _project;

    @BeforeClass
    public static void startHost() throws Exception {
        // The project root: sources go under src/jbtest and compiled classes under classes, as the
        // IDE's project layout expects.
        _dir = Files.createTempDirectory("jbproject").toFile();
        File src = new File(_dir, "src/jbtest");
        src.mkdirs();
        new File(_dir, "classes").mkdirs();
        for (String cls : new String[]{ "Person", "Item" }) {
            File java = new File(src, cls + ".java");
            Files.write(java.toPath(), ("package jbtest;\npublic class " + cls
                + " {\n    private String name;\n    private int size;\n}\n").
                getBytes("UTF-8"));
            // Each class is compiled to class files of Java 8 format; zero from the compiler means
            // it succeeded, and the enhancer later rewrites these files.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null,
                null, null, "--release", "8", "-d", _dir + "/classes",
                java.getPath()));
        }
        // Registers the actions, the file node types and the builder that testInitOpenTool and
        // testEnhancerTask check.
        KodoTools.initOpenTool((byte) 4, (byte) 0);
        // the user's settings name the schema factory below
        Field props = ConfigurationPage.class.getDeclaredField("_globalProps");
        // _globalProps is private and static, so it is read by reflection with a null receiver.
        props.setAccessible(true);
        ((Map) props.get(null)).put("kodo.jdbc.SchemaFactory",
            new GlobalProperty("kodo3", "kodo.jdbc.SchemaFactory",
            HSQLSchema.class.getName()));
        // The browser and project come after the settings, so the pages they open read the schema
        // factory above.
        _browser = new Browser();
        _project = new JBProject(_dir);
        _browser.setActiveProject(_project);
    }

    /**
     * The dynamic schema, with the database dictionary made directly:
     * behind the licence check of the dictionary factory.
     */
    public static class HSQLSchema
        extends DynamicSchemaFactory
        implements Configurable {

        /**
         * The HSQLDB dictionary is made here and set on the configuration, so the dictionary
         * factory and its licence check are never asked.
         */
        public void setConfiguration(Configuration conf) {
            HSQLDictionary dict = new HSQLDictionary();
            dict.batchLimit = 0;
            ((JDBCConfiguration) conf).setDBDictionary(dict);
        }

        /**
         * Nothing to do before or after configuration.
         */
        public void startConfiguration() {
        }

        public void endConfiguration() {
        }
    }

    private static File file(String path) {
        return new File(_dir, path);
    }

    /**
     * Run the create action of the Java file's context menu.
     */
    private static JDOFileNode createJDO(String cls) throws Exception {
        // The node is looked up by the file's URL; the source was written in startHost.
        Node java = _project.getNode(new Url(file("src/jbtest/" + cls
            + ".java")));
        ((SafeBrowserAction) Actions.JDO_FILE_CREATE_ACTION.getContextAction
            (_browser, new Node[]{ java })).perform(_browser);
        // The create action makes the new .jdo node the active one, and that node is what is
        // returned.
        return (JDOFileNode) _browser.getActiveNode();
    }

    /**
     * Matches any message containing the text, so a short prefix such as "License" is enough.
     */
    private static boolean messaged(String text) {
        return _browser.getMessageView().getMessages().toString().contains
            (text);
    }

    /**
     * Press OK in the next option dialog, as the user would: once it has
     * shown for a moment, so that it waits for input.
     */
    private static void pressOk() {
        // Polls every 100 ms, up to 600 times, so it gives up silently after about 60 seconds. It
        // must be started before the action that shows the dialog, since that action waits for the
        // answer.
        Thread t = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 600; i++) {
                        Thread.sleep(100);
                        for (Window w : Window.getWindows()) {
                            final Component c = (w instanceof JDialog && w.
                                isShowing()) ? ((JDialog) w).getContentPane().
                                getComponent(0) : null;
                            // Only a dialog whose first content component is an option pane is
                            // answered; other windows are passed over.
                            if (c instanceof JOptionPane) {
                                // The extra 300 ms lets the dialog start waiting for input before
                                // the value is set.
                                Thread.sleep(300);
                                // The value is set on the event thread, as Swing requires, and
                                // setting it closes the dialog.
                                SwingUtilities.invokeLater(() -> ((JOptionPane)
                                    c).setValue(JOptionPane.OK_OPTION));
                                return;
                            }
                        }
                    }
                } catch (InterruptedException ie) {
                }
            }
        };
        // A daemon thread, so a dialog that never shows does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private static Connection db() throws Exception {
        // One in-memory database shared by every connection of this name while the JVM lives;
        // testConfigurationPageWritesProject expects the same URL in kodo.properties.
        return DriverManager.getConnection("jdbc:hsqldb:mem:kodo-jbuilder",
            "sa", "");
    }

    private static boolean hasTable(String table) throws Exception {
        try (Connection c = db()) {
            // The name pattern is matched case-sensitively, and HSQLDB stores unquoted names in
            // upper case, hence "PERSON".
            return c.getMetaData().getTables(null, null, table, null).next();
        }
    }

    @Test
    public void testInitOpenTool() throws Exception {
        assertTrue(JBuilderMenu.GROUP_Tools.contains
            (Actions.CONFIGURE_KODO_ACTION));
        assertTrue(_project.getNode(new Url(file("a.jdo")))
            instanceof JDOFileNode);
        assertTrue(_project.getNode(new Url(file("a.mapping")))
            instanceof MappingFileNode);
        // a .mapping node's context menus offer the import
        for (Class view : new Class[]{ ProjectView.class, EditorManager.class }) {
            // Both the project view and the editor keep their context menu providers in a private
            // static list.
            Field providers = view.getDeclaredField("_providers");
            providers.setAccessible(true);
            assertTrue(((List) providers.get(null)).contains
                (Actions.IMPORT_MAPPING_ACTION));
        }
    }

    @Test
    public void testConfigureRefusesWithoutLicence() throws Exception {
        // There is no licence key, so the page opens invalid and names the licence in its error.
        Actions.CONFIGURE_KODO_ACTION.actionPerformed(null);
        PropertyPage page = (PropertyPage) PropertyDialog.getLastSelectedPage();
        assertTrue(page instanceof ConfigurationPage);
        assertFalse(page.isPageValid());
        assertTrue(page.getValidationError().contains("license"));

        // the mapping actions check the licence first and open the page
        Actions.DROP_MAPPING_ACTION.actionPerformed(null);
        assertTrue(messaged("License"));
        // The drop action opens a fresh configuration page after its message rather than reusing
        // the last one.
        assertNotSame(page, PropertyDialog.getLastSelectedPage());
    }

    @Test
    public void testConfigurationPageWritesProject() throws Exception {
        // The page of the project's Kodo topic, filled from the settings put in startHost.
        PropertyPage page = KodoTools.getPropertyGroup().getPageFactory
            (KodoTools.KODO_PROPERTY_TOPIC).createPropertyPage();
        page.readProperties();
        Component[] cs = page.getComponents();
        // Every check box is selected before writing, so all options are written out.
        for (int i = 0; i < cs.length; i++)
            if (cs[i] instanceof JCheckBox)
                ((JCheckBox) cs[i]).setSelected(true);
        page.writeProperties();
        String props = new String(Files.readAllBytes(file
            ("src/kodo.properties").toPath()), "UTF-8");
        // Properties files escape colons, so "jdbc:hsqldb:mem:kodo-jbuilder" appears as
        // jdbc\:hsqldb\:mem\:kodo-jbuilder.
        assertTrue(props, props.contains("jdbc\\:hsqldb\\:mem\\:kodo-jbuilder"));
    }

    @Test
    public void testJDOFileNode() throws Exception {
        JDOFileNode jdo = createJDO("Person");
        // The metadata file is made next to the Java source, with the same base name.
        assertEquals(file("src/jbtest/Person.jdo"), jdo.getUrl().
            getFileObject());
        assertEquals("jbtest.Person", jdo.parseClasses(new JBClassLoader())
            [0].getName());

        PropertyPage page = KodoTools.getPropertyGroup().getPageFactory(jdo).
            createPropertyPage();
        page.readProperties();
        assertTrue(page.isPageValid());
        page.writeProperties();
        // Writing the page back leaves exactly the one class it was made for.
        assertEquals(1, jdo.parseClasses(new JBClassLoader()).length);
    }

    @Test
    public void testMappingActions() throws Exception {
        JDOFileNode jdo = createJDO("Person");
        Node[] sel = { jdo };
        // The create action asks for confirmation, so OK is armed first.
        pressOk();
        ((SafeBrowserAction) Actions.MAPPING_FILE_CREATE_ACTION.
            getContextAction(_browser, sel)).perform(_browser);
        MappingFileNode mapping = (MappingFileNode) _browser.getActiveNode();
        assertTrue(mapping.getUrl().getFileObject().exists());
        // The mapping file goes in the same folder as its .jdo file.
        assertSame(jdo.getParent(), mapping.getParent());
        assertTrue(hasTable("PERSON"));

        try (Connection c = db()) {
            // The table is dropped so that the build schema action has to make it again.
            c.createStatement().execute("DROP TABLE PERSON");
        }
        pressOk();
        ((SafeBrowserAction) Actions.BUILD_SCHEMA_ACTION.getContextAction
            (_browser, sel)).perform(_browser);
        assertTrue(hasTable("PERSON"));

        // dropping and importing ask for the mapping factory, which the
        // dictionary may replace: the dictionary factory's licence check
        // refuses them
        pressOk();
        // The licence check throws out of perform; reaching fail means it did not.
        try {
            ((SafeBrowserAction) Actions.DROP_MAPPING_ACTION.getContextAction
                (_browser, sel)).perform(_browser);
            fail();
        } catch (LicenseException le) {
        }
        ImportMappingAction imp = Actions.IMPORT_MAPPING_ACTION;
        // A .jdo selection gives no import action; only .mapping nodes are offered it.
        assertNull(imp.getContextAction(_browser, sel));
        // The returned action is unused; perform is called on imp itself after the mapping node is
        // selected.
        imp.getContextAction(_browser, new Node[]{ mapping });
        try {
            imp.perform(_browser);
            fail();
        } catch (LicenseException le) {
        }
        // The refused drop and import leave the mapping file in place.
        assertTrue(mapping.getUrl().getFileObject().exists());
    }

    @Test
    public void testLogView() {
        Log log = JBuilderLogFactory.getInstance().getLog
            (JBuilderLogFactory.LOG_PLUGIN);
        // Trace is below the level shown; info is shown together with its exception.
        log.trace("hidden line");
        log.info("shown line", new Exception("cause"));
        assertFalse(messaged("hidden line"));
        // The shown form is "Kodo 3.4.1: ", the message, the exception's toString and a trailing
        // "-", with no spaces between them.
        assertTrue(messaged("Kodo 3.4.1: shown linejava.lang.Exception: cause-"));
    }

    @Test
    public void testEnhancerTask() throws Exception {
        // the builder registered by initOpenTool adds the task to the build
        createJDO("Item");
        // The build runs the enhancer task of the builder registered by initOpenTool, using
        // Item.jdo made just above.
        assertTrue(BuildSystem.getInstance().build(_project));
        // The test's loader is the parent, so PersistenceCapable is the same class on both sides,
        // while jbtest.Item, not on the test class path, comes from the classes directory.
        ClassLoader loader = new URLClassLoader(new URL[]{ file("classes").
            toURI().toURL() }, getClass().getClassLoader());
        assertTrue(PersistenceCapable.class.isAssignableFrom
            (loader.loadClass("jbtest.Item")));

        // a class that is not there is a build problem
        JDOFileNode bad = (JDOFileNode) _project.getNode(new Url(file
            ("src/jbtest/Gone.jdo")));
        // Metadata for jbtest.Gone, which has neither a source nor a class file.
        Files.write(bad.getUrl().getFileObject().toPath(), ("<jdo><package "
            + "name=\"jbtest\"><class name=\"Gone\"/></package></jdo>").
            getBytes("UTF-8"));
        JDOEnhancerTask task = new JDOEnhancerTask();
        task.addJDOFileNode(bad);
        // The build still returns true: a missing class is reported as a "Build: " message, not as
        // a failure.
        assertTrue(task.build(new BuildProcess(_project)));
        assertTrue(messaged("Build: "));
    }
}
