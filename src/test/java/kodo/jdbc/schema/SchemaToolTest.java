package kodo.jdbc.schema;

import com.belridex.log.NoOpLogFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.HSQLDictionary;

import org.hsqldb.jdbc.jdbcDataSource;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The schema tool builds, refreshes and drops a schema on HSQLDB.
 */
public class SchemaToolTest {

    /**
     * A configuration giving only what the schema classes ask for.
     */
    static JDBCConfiguration newConfiguration(String db) {
        // Every other method returns null, which for a primitive-returning method throws
        // NullPointerException.
        final jdbcDataSource ds = new jdbcDataSource();
        // The same name opens the same in-memory database, so each test uses its own;
        // ClassSequenceFactoryTest reaches this one by its URL.
        ds.setDatabase("jdbc:hsqldb:mem:" + db);
        ds.setUser("sa");
        final HSQLDictionary dict = new HSQLDictionary();
        return (JDBCConfiguration) Proxy.newProxyInstance
            (JDBCConfiguration.class.getClassLoader(),
            new Class[]{ JDBCConfiguration.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("getDBDictionaryInstance"))
                        return dict;
                    if (m.getName().equals("getDataSource2"))
                        return ds;
                    if (m.getName().equals("getLog"))
                        return new NoOpLogFactory().getLog("test");
                    return null;
                }
            });
    }

    /**
     * Adds a table with a BIGINT ID primary key named P_ plus the table name, e.g. P_OWNER.
     */
    private static Table table(Schema schema, String name) {
        Table table = schema.addTable(name);
        Column id = table.addColumn("ID");
        id.setType(Types.BIGINT);
        table.addPrimaryKey("P_" + name).addColumn(id);
        return table;
    }

    /**
     * Reads the schema back from the database, so the checks see what the tool really made.
     */
    private static SchemaGroup read(JDBCConfiguration conf)
        throws SQLException {
        SchemaGenerator gen = new SchemaGenerator(conf);
        gen.generateSchemas();
        return gen.getSchemaGroup();
    }

    private static void run(JDBCConfiguration conf, String action,
        SchemaGroup group)
        throws Exception {
        SchemaTool tool = new SchemaTool(conf, action);
        tool.setSchemaGroup(group);
        tool.run();
    }

    @Test
    public void testBuildRefreshDrop()
        throws Exception {
        JDBCConfiguration conf = newConfiguration("schematool");
        SchemaGroup group = new SchemaGroup();
        Schema schema = group.addSchema();
        Table owner = table(schema, "OWNER");
        Table item = table(schema, "ITEM");
        Column name = item.addColumn("NAME");
        name.setType(Types.VARCHAR);
        Column ref = item.addColumn("OWNER_ID");
        ref.setType(Types.BIGINT);
        ForeignKey fk = item.addForeignKey("F_ITEM");
        fk.join(ref, owner.getColumn("ID"));
        fk.setDeleteAction(ForeignKey.ACTION_EXCEPTION);
        item.addIndex("I_ITEM").addColumn(name);

        run(conf, SchemaTool.ACTION_BUILD, group);
        Table dbItem = read(conf).findTable("ITEM");
        // ID, NAME and OWNER_ID.
        assertEquals(3, dbItem.getColumns().length);
        assertEquals(1, dbItem.getPrimaryKey().getColumns().length);
        assertEquals("OWNER", dbItem.getForeignKeys()[0].getPrimaryKeyTable().
            getName());
        assertEquals("I_ITEM", dbItem.getIndexes()[0].getName());

        // refresh adds the missing column and drops what the group lacks
        item.addColumn("AGE").setType(Types.INTEGER);
        // NAME carries I_ITEM, so removing it also takes the index away.
        item.removeColumn(name);
        run(conf, SchemaTool.ACTION_REFRESH, group);
        dbItem = read(conf).findTable("ITEM");
        assertNotNull(dbItem.getColumn("AGE"));
        assertNull(dbItem.getColumn("NAME"));
        assertEquals(0, dbItem.getIndexes().length);

        run(conf, SchemaTool.ACTION_DROP, group);
        // Dropping the whole group leaves no schema in the database.
        assertEquals(0, read(conf).getSchemas().length);
    }

    @Test
    public void testErrors()
        throws Exception {
        JDBCConfiguration conf = newConfiguration("schemaerrors");
        Table table = table(new SchemaGroup().addSchema(), "T");
        SchemaTool tool = new SchemaTool(conf);
        // A second create of the same table fails in the database with SQLException.
        assertTrue(tool.createTable(table));
        try {
            tool.createTable(table);
            fail("created twice");
        } catch (SQLException se) {
        }
        // With errors ignored, the same failure turns into a false return.
        tool.setIgnoreErrors(true);
        assertFalse(tool.createTable(table));

        // An unknown action is rejected only when run, not when set.
        tool.setAction("bad");
        try {
            tool.run();
            fail("bad action");
        } catch (IllegalArgumentException iae) {
        }
    }
}
