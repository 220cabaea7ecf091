package kodo.jdbc.meta;

import java.io.StringWriter;
import java.sql.SQLException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.meta.EnumerationFields;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The mapping tool maps classes, builds their schema on HSQLDB and stores
 * their mapping data in the mapping table, which a new repository maps from.
 */
public class MappingToolTest {

    static final Class[] CLASSES = {
        MapPerson.class, MapEmployee.class, MapManager.class,
        MapProject.class, MapAddress.class, MapItem.class, MapBook.class,
        MapShape.class, MapCircle.class, MapTicket.class,
    };

    /**
     * A configuration for the given in-memory database, keeping mapping
     * data in a table of it.
     */
    public static JDBCConfiguration newConfiguration(String db) {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.setConnectionDriverName("org.hsqldb.jdbcDriver");
        conf.setConnectionURL("jdbc:hsqldb:mem:" + db);
        conf.setConnectionUserName("sa");
        // the dictionary is made directly, behind the licence check of the
        // dictionary factory; without statement batching, which is licensed
        HSQLDictionary dict = new HSQLDictionary();
        dict.batchLimit = 0;
        conf.setDBDictionary(dict);
        DBMappingFactory factory = new DBMappingFactory();
        factory.setConfiguration(conf);
        factory.endConfiguration();
        conf.setMappingFactory(factory);
        conf.setSchemaFactory(new DBSchema(conf));
        return conf;
    }

    /**
     * Schema factory reading the schema of the database.
     */
    static class DBSchema
        implements SchemaFactory {

        private JDBCConfiguration _conf;

        DBSchema(JDBCConfiguration conf) {
            _conf = conf;
        }

        public void setConfiguration(JDBCConfiguration conf) {
            _conf = conf;
        }

        public SchemaGroup readSchema() {
            try {
                return MappingToolTest.readSchema(_conf);
            } catch (SQLException se) {
                throw new IllegalStateException(se.toString());
            }
        }

        public void storeSchema(SchemaGroup group) {
        }
    }

    static SchemaGroup readSchema(JDBCConfiguration conf)
        throws SQLException {
        SchemaGenerator gen = new SchemaGenerator(conf);
        gen.generateSchemas();
        return gen.getSchemaGroup();
    }

    private static int tables(SchemaGroup group) {
        int tables = 0;
        for (int i = 0; i < group.getSchemas().length; i++)
            tables += group.getSchemas()[i].getTables().length;
        return tables;
    }

    @Test
    public void testBuildMapAndDrop()
        throws Exception {
        JDBCConfiguration conf = newConfiguration("maptool");
        MappingTool tool = new MappingTool(conf);
        for (int i = 0; i < CLASSES.length; i++)
            tool.refresh(CLASSES[i]);
        tool.record();

        SchemaGroup db = readSchema(conf);
        assertNotNull(db.findTable("MAPPERSON"));
        assertNotNull(db.findTable("MAPMANAGER"));
        assertNotNull(db.findTable("MAPBOOK"));
        assertNotNull(db.findTable("MAPPE_PROJECTS"));
        assertNull(db.findTable("MAPEMPLOYEE"));
        assertNotNull(db.findTable("MAPPERSON").getColumn("SALARY"));
        int schemaSize = tables(db);

        // a new repository maps the classes from the stored mapping data
        MappingRepository repos = new MappingRepository(newConfiguration
            ("maptool"));
        assertEquals(VerticalClassMapping.class, repos.getMapping
            (MapManager.class, null, true).getClass());
        assertEquals(FlatClassMapping.class, repos.getMapping
            (MapEmployee.class, null, true).getClass());
        assertEquals(HorizontalClassMapping.class, repos.getMapping
            (MapItem.class, null, true).getClass());
        assertEquals(NoneClassMapping.class, repos.getMapping
            (MapShape.class, null, true).getClass());
        ClassMapping person = repos.getMapping(MapPerson.class, null, true);
        assertEquals(BaseClassMapping.class, person.getClass());
        assertTrue(person.getVersionIndicator() instanceof
            NumberVersionIndicator);
        assertTrue(person.getClassIndicator() instanceof
            InClassNameClassIndicator);
        String[] fields = { "name", "notes", "photo", "extra", "address",
            "friend", "nicknames", "projects", "led", "props",
            "projectsByRole", "favorite", "item", "shapes", "shapePairs",
            "shapeProjects", "projectShapes", "projectPairs", "namedShapes",
            "shapeNames", "projectNotes", "temp" };
        Class[] types = { ValueFieldMapping.class, ClobFieldMapping.class,
            ByteArrayFieldMapping.class, BlobFieldMapping.class,
            EmbeddedOneToOneFieldMapping.class, OneToOneFieldMapping.class,
            CollectionFieldMapping.class, ManyToManyFieldMapping.class,
            OneToManyFieldMapping.class, MapFieldMapping.class,
            NToManyMapFieldMapping.class, PCObjectOneToOneFieldMapping.class,
            PCObjectOneToOneFieldMapping.class,
            PCObjectCollectionFieldMapping.class,
            PCObjectMapFieldMapping.class,
            PCObjectToManyMapFieldMapping.class,
            ManyToPCObjectMapFieldMapping.class,
            ManyToManyMapFieldMapping.class, NToPCObjectMapFieldMapping.class,
            PCObjectToNMapFieldMapping.class, ManyToNMapFieldMapping.class,
            NoneFieldMapping.class };
        for (int i = 0; i < fields.length; i++)
            assertEquals(fields[i], types[i], person.getFieldMapping
                (fields[i]).getClass());

        // mapping again from the stored data keeps the schema
        tool = new MappingTool(conf);
        tool.setReadSchema(true);
        tool.setSchemaAction("refresh");
        for (int i = 0; i < CLASSES.length; i++)
            tool.refresh(CLASSES[i]);
        tool.record();
        db = readSchema(conf);
        assertEquals(schemaSize, tables(db));
        StringWriter out = new StringWriter();
        assertTrue(MappingTool.run(conf, "export", new String[]{
            MapProject.class.getName() }, out, "none", false, false, false,
            true, true, true, null, null, getClass().getClassLoader()));
        assertTrue(out.toString().indexOf("<class name=\"MapProject\">")
            != -1);
        assertFalse(MappingTool.run(conf, "bad", new String[0], null,
            "none", false, false, false, true, true, true, null, null, null));

        tool = new MappingTool(conf);
        tool.setSchemaAction("refresh");
        tool.drop(MapBook.class);
        tool.record();
        assertNull(readSchema(conf).findTable("MAPBOOK"));
        assertNotNull(readSchema(conf).findTable("MAPPERSON"));
        repos = new MappingRepository(newConfiguration("maptool"));
        assertNull(repos.getMapping(MapBook.class, null, false));
    }

    @Test
    public void testEnumCollection() {
        MappingTool tool = new MappingTool(newConfiguration("enums"));
        tool.refresh(EnumerationFields.class);
        assertEquals(CollectionFieldMapping.class, tool.getRepository().
            getMapping(EnumerationFields.class, null, true).getFieldMapping
            ("enum1s").getClass());
    }

    @Test
    public void testInverseOwnerMappedFirst() {
        MappingTool tool = new MappingTool(newConfiguration("inverse"));
        tool.refresh(MapProject.class);
        tool.refresh(MapPerson.class);
        assertNull(tool.getSchemaGroup().findTable("MAPPROJECT").getColumn
            ("LEAD_JDOID1"));
    }

    @Test(expected = MappingInfoNotFoundException.class)
    public void testNoMappingData() {
        new MappingRepository(newConfiguration("nomapping")).
            getMapping(MapProject.class, null, true);
    }
}
