package kodo.jdbc.integration.netbeans;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;

import org.junit.Test;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.windows.InputOutput;
import org.openide.windows.TopComponent;

import static org.junit.Assert.*;

/**
 * The menu actions: refused without a license; behind the check they
 * enhance, and map, build the schema of and drop classes on HSQLDB.
 */
public class ActionsTest {

    @Test
    public void testEnhance () throws Exception {
        Node[] nodes = { NbHost.metadata ("nbenhance").getNodeDelegate () };
        EnhancerAction action = (EnhancerAction) SystemAction.get
            (EnhancerAction.class);

        // the host runs the action on the activated nodes
        new TopComponent ().setActivatedNodes (nodes);
        // Without a license the action only writes an error to the output tab; the class stays
        // unenhanced.
        action.actionPerformed (null);
        InputOutput io = InputOutputLogImpl.getIO ();
        assertTrue (io.getErr ().toString ().indexOf ("No valid license")
            != -1);
        assertFalse (NbHost.enhanced ("nbenhance"));

        // handleNodes does the work behind the license check.
        action.handleNodes (nodes, io);
        assertTrue (NbHost.enhanced ("nbenhance"));
    }

    @Test
    public void testMappingTool () throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration ("nbmap");
        Class[] classes = { NbMapped.class };
        MappingTool tool = new MappingTool (conf);
        // Refresh maps the class; record writes the mapping and schema, so the checks come after
        // it.
        assertTrue (((MappingToolAction) SystemAction.get (MappingToolAction.
            Refresh.class)).handleTool (tool, classes));
        tool.record ();
        assertNotNull (table (conf));
        // A new repository over a new configuration reads the stored mapping back rather than the
        // tool's own.
        assertNotNull (new MappingRepository (MappingToolTest.newConfiguration
            ("nbmap")).getMapping (NbMapped.class, null, false));

        // A new tool for each action.
        tool = new MappingTool (conf);
        assertTrue (((MappingToolAction) SystemAction.get (MappingToolAction.
            Drop.class)).handleTool (tool, classes));
        tool.record ();
        assertNull (table (conf));
        assertNull (new MappingRepository (MappingToolTest.newConfiguration
            ("nbmap")).getMapping (NbMapped.class, null, false));

        MappingToolAction build = (MappingToolAction) SystemAction.get
            (MappingToolAction.BuildSchema.class);
        tool = new MappingTool (conf);
        // Only the build action is initialized with the configuration before handleTool.
        build.initializeTool (tool, conf);
        assertTrue (build.handleTool (tool, classes));
        tool.record ();
        assertNotNull (table (conf));
    }

    private static Object table (JDBCConfiguration conf) throws Exception {
        SchemaGenerator gen = new SchemaGenerator (conf);
        gen.generateSchemas ();
        // Unquoted names are stored in upper case, so the class NbMapped gives NBMAPPED.
        return gen.getSchemaGroup ().findTable ("NBMAPPED");
    }
}
