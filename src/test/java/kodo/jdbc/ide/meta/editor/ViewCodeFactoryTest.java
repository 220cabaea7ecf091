package kodo.jdbc.ide.meta.editor;

import javax.swing.SwingUtilities;

import kodo.conf.JDOConfigurationImpl;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.MappingToolTest;
import kodo.meta.ClassMetaData;
import kodo.runtime.Item;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The code viewers: the DDL of a mapped class in HSQLDB, and the editor
 * ids naming the classes viewed.
 */
public class ViewCodeFactoryTest {

    @Test
    public void testDDL ()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration ("viewcode");
        MappingTool tool = new MappingTool (conf);
        // record stores the mapping under the "viewcode" configuration, which is read back below.
        tool.refresh (Item.class);
        tool.record ();

        // the DDL comes from the stored mapping data of a new repository
        String ddl = ViewCodeFactory.getDDL (new MappingRepository
            (MappingToolTest.newConfiguration ("viewcode")),
            new Class[]{ Item.class });
        assertTrue (ddl, ddl.indexOf ("CREATE TABLE Item (") != -1);
        assertTrue (ddl, ddl.indexOf ("qty INTEGER") != -1);
    }

    @Test
    public void testEditorIds ()
        throws Exception {
        ClassMetaData meta = new JDOConfigurationImpl ().
            getMetaDataRepository ().getMetaData (Item.class, null, true);
        final String one = ViewCodeFactory.getEditorId
            (ViewCodeFactory.TYPE_DDL, meta);
        final String two = ViewCodeFactory.getEditorId
            (ViewCodeFactory.TYPE_JAVA_SOURCE, new ClassMetaData[]{ meta,
            meta });
        // A DDL id is "$CODE$$DDL$" followed by the class name.
        assertEquals ("$CODE$$DDL$kodo.runtime.Item", one);

        final ViewCodeFactory factory = new ViewCodeFactory (null);
        // An id without the code prefix gets no editor from this factory.
        assertNull (factory.getEditor (null, "$MD$kodo.runtime.Item"));
        final Editor[] editors = new Editor[2];
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                editors[0] = factory.getEditor (null, one);
                editors[1] = factory.getEditor (null, two);
            }
        });
        assertEquals ("Item DDL", editors[0].getLabel ());
        // With several classes, the label is the first class's short name followed by "...".
        assertEquals ("Item... Source", editors[1].getLabel ());
        // Each editor keeps the factory that made it.
        assertSame (factory, editors[0].getFactory ());
    }
}
