package kodo.jdbc.ide.meta.visual;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import com.belridex.graph.Graph;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.GraphComponent;

import kodo.jdbc.ide.configuration.DemoMainsTest;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MapEmployee;
import kodo.jdbc.meta.MapPerson;
import kodo.jdbc.meta.MapProject;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;
import kodo.meta.ClassMetaData;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * The class diagram of mapped test classes is laid out and painted, and
 * the demo mains of the package open.
 */
public class VisualizationTest
{
    /**
     * Set on the event dispatch thread and read only after invokeAndWait has returned.
     */
    private ActorInfo _person, _employee, _project, _table;
    private int _width;

    @Test
    public void testLayoutOfClassesAndTables ()
        throws Exception
    {
        // Swing layout and painting need a display, so the test is skipped rather than failed when
        // there is none.
        assumeFalse (GraphicsEnvironment.isHeadless ());
        Class[] classes = { MapPerson.class, MapEmployee.class,
            MapProject.class };
        MappingTool tool = new MappingTool (MappingToolTest.newConfiguration
            ("visual"));
        // Mappings are refreshed and recorded through one tool, then read back through a new
        // repository made from a configuration of the same name.
        for (int i = 0; i < classes.length; i++)
            tool.refresh (classes[i]);
        tool.record ();
        final MappingRepository repos = new MappingRepository
            (MappingToolTest.newConfiguration ("visual"));
        final ClassMetaData[] metas = new ClassMetaData[classes.length];
        for (int i = 0; i < classes.length; i++) {
            metas[i] = repos.getDelegate ().getMetaData (classes[i], null,
                true);
            // The result is unused. The call is made for each class's metadata before any graph is
            // generated.
            repos.getMappingInfo (metas[i]);
        }

        // the workbench is made directly: its licence check is in initialize
        Constructor cons = KodoWorkbench.class.getDeclaredConstructor ();
        // Needed because the no-argument constructor is looked up with getDeclaredConstructor and
        // may not be accessible from this package.
        cons.setAccessible (true);
        final KodoWorkbench wb = (KodoWorkbench) cons.newInstance ();
        // Set before the GraphDetail is made from this configuration below.
        wb.getWorkbenchConfiguration ().setShowSchemas (false);

        // Graph, component and painting all run on the event dispatch thread. invokeAndWait blocks
        // until they finish, so the fields are filled before the assertions.
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                GraphManager manager = new GraphManager (wb, repos,
                    new GraphDetail (wb.getWorkbenchConfiguration ()));
                Graph graph = manager.generateGraph (metas);
                // Tables enter the graph only through the schema import, so this must come before
                // the node loop or _table stays null.
                manager.importSchema (repos.getSchemaGroup ());
                GraphComponent gc = new GraphComponent (graph,
                    new KodoGraphUI (manager, true));
                // Any class node other than person or employee is taken as the project, which
                // holds while exactly these three classes are given. Table names are
                // schema-qualified, and only the person's table is kept.
                for (Iterator i = graph.getNodes ().iterator (); i.hasNext ();)
                {
                    Object node = i.next ();
                    ActorInfo info = gc.getInfo (node);
                    if (node instanceof ClassNode)
                    {
                        Class type = ((ClassNode) node).getMetaData ().
                            getDescribedType ();
                        if (type == MapPerson.class)
                            _person = info;
                        else if (type == MapEmployee.class)
                            _employee = info;
                        else
                            _project = info;
                    }
                    else if (node instanceof TableNode && "PUBLIC.MAPPERSON".
                        equals (((TableNode) node).getName ()))
                        _table = info;
                }
                // A component has no size until it is given one, and BufferedImage rejects a zero
                // width or height. Sizing to the preferred size gives the image the whole diagram.
                gc.setSize (gc.getPreferredSize ());
                BufferedImage img = new BufferedImage (gc.getWidth (),
                    gc.getHeight (), BufferedImage.TYPE_INT_RGB);
                gc.paint (img.getGraphics ());
                // Kept so the last assertion can check that the table starts inside the painted
                // width.
                _width = gc.getWidth ();
            }
        });

        // the subclass sits below its class, the next class below both,
        // and the tables right of the classes
        assertTrue (_employee.y > _person.y);
        assertTrue (_project.y > _employee.y);
        assertTrue (_table.x > _person.x && _table.x > _employee.x);
        assertTrue (_width > _table.x);
    }

    @Test
    public void testFieldAddedInNestedEmbeddedField ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        MappingTool tool = new MappingTool (MappingToolTest.newConfiguration
            ("visualadd"));
        tool.refresh (MapPerson.class);
        tool.record ();
        final MappingRepository repos = new MappingRepository
            (MappingToolTest.newConfiguration ("visualadd"));
        final ClassMetaData meta = repos.getDelegate ().getMetaData
            (MapPerson.class, null, true);
        repos.getMappingInfo (meta);
        Constructor cons = KodoWorkbench.class.getDeclaredConstructor ();
        cons.setAccessible (true);
        final KodoWorkbench wb = (KodoWorkbench) cons.newInstance ();
        wb.getWorkbenchConfiguration ().setShowSchemas (false);

        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                GraphManager manager = new GraphManager (wb, repos,
                    new GraphDetail (wb.getWorkbenchConfiguration ()));
                Graph graph = manager.generateGraph (new ClassMetaData[]
                    { meta });
                ClassNode person = null;
                for (Iterator i = graph.getNodes ().iterator (); i.hasNext ();)
                {
                    Object node = i.next ();
                    if (node instanceof ClassNode)
                        person = (ClassNode) node;
                }

                // the embedded address gets an embedded field of its own,
                // then a field that sorts after it
                FieldMappingInfo address = person.getInfo ().getField
                    ("address");
                FieldMappingInfo geo = new FieldMappingInfo ("geo");
                geo.addField (new FieldMappingInfo ("lat"));
                address.addField (geo);
                FieldMappingInfo zip = new FieldMappingInfo ("zip");
                address.addField (zip);
                manager.fieldAdded (address, zip);
                assertSame (person, manager.getOwner (zip));
            }
        });
    }

    @Test
    public void testLegendDemo ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        SwingUtilities.invokeAndWait (new Runnable ()
        {
            public void run ()
            {
                GraphLegend.main (new String[0]);
            }
        });
        Window[] windows = Window.getWindows ();
        int shown = 0;
        for (int i = 0; i < windows.length; i++)
        {
            if (windows[i] instanceof Dialog && windows[i].isShowing ())
            {
                assertEquals ("Legend", ((Dialog) windows[i]).getTitle ());
                shown++;
            }
        }
        for (int i = 0; i < windows.length; i++)
            windows[i].dispose ();
        assertEquals (1, shown);
    }

    @Test
    public void testDetailDemo ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        File out = File.createTempFile ("demo", ".txt");
        out.deleteOnExit ();
        Process p = new ProcessBuilder (new String[]{
            System.getProperty ("java.home") + "/bin/java", "-cp",
            System.getProperty ("java.class.path"),
            DemoMainsTest.class.getName (), GraphDetail.class.getName () })
            .redirectErrorStream (true).redirectOutput (out).start ();
        assertTrue (p.waitFor (60, TimeUnit.SECONDS));
        String text = new String (Files.readAllBytes (out.toPath ()));
        assertEquals (text, 0, p.exitValue ());
        assertTrue (text, text.indexOf ("shown: Visualization Detail") != -1);
        assertTrue (text, text.indexOf ("Schema:") != -1);
    }
}
