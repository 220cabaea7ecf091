package kodo.jdbc.sql;

import java.lang.reflect.Method;
import java.sql.Types;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Dictionary selection, type mapping, DDL and select syntax per database.
 */
public class DBDictionaryTest {

    /**
     * dictionaryClassForString is private, so it is reached by reflection; it takes a URL or a
     * product name and returns a class name or null.
     */
    private static String dictFor(String str)
        throws Exception {
        Method m = DBDictionaryFactory.class.getDeclaredMethod
            ("dictionaryClassForString", new Class[]{ String.class });
        m.setAccessible(true);
        return (String) m.invoke(null, new Object[]{ str });
    }

    @Test
    public void testSelectionByURLOrProductName()
        throws Exception {
        assertEquals(HSQLDictionary.class.getName(),
            dictFor("jdbc:hsqldb:mem:test"));
        assertEquals(HSQLDictionary.class.getName(),
            dictFor("HSQL Database Engine"));
        assertEquals(PostgresDictionary.class.getName(),
            dictFor("PostgreSQL"));
        assertEquals(MySQLDictionary.class.getName(),
            dictFor("jdbc:mysql://localhost/test"));
        // SAPDB maps to the base dictionary, while an unknown or empty string gives null.
        assertEquals(DBDictionary.class.getName(), dictFor("SAPDB"));
        assertNull(dictFor("unknown"));
        assertNull(dictFor(""));
    }

    @Test
    public void testTypeMapping() {
        // The boolean picks the large form, so the same code gives VARCHAR or LONGVARCHAR.
        DBDictionary hsql = new HSQLDictionary();
        assertEquals(Types.VARCHAR, hsql.getJDBCType(9, false));
        assertEquals(Types.LONGVARCHAR, hsql.getJDBCType(9, true));
        assertEquals(Types.BIGINT, hsql.getJDBCType(22, false));
        assertEquals(Types.INTEGER, hsql.getJDBCType(2, false));
        assertEquals(Types.LONGVARBINARY, hsql.getJDBCType(12, false));

        Column col = new Column("C", null);
        col.setType(Types.CLOB);
        assertEquals("TEXT", new PostgresDictionary().getTypeName(col));
        assertEquals("TEXT", new MySQLDictionary().getTypeName(col));
        col.setType(Types.TIMESTAMP);
        assertEquals("DATETIME", new MySQLDictionary().getTypeName(col));
        // An explicit type name wins over the type code.
        col.setTypeName("MYTYPE");
        assertEquals("MYTYPE", hsql.getTypeName(col));
    }

    /**
     * OWNER and ITEM; ITEM has an auto-increment key, a required NAME with default 'x', an index
     * on NAME and a cascading foreign key to OWNER.
     */
    private static Table[] tables() {
        Schema schema = new SchemaGroup().addSchema();
        Table owner = schema.addTable("OWNER");
        Column oid = owner.addColumn("ID");
        oid.setType(Types.BIGINT);
        owner.addPrimaryKey("P_OWNER").addColumn(oid);

        Table item = schema.addTable("ITEM");
        Column id = item.addColumn("ID");
        id.setType(Types.BIGINT);
        id.setAutoIncrement(true);
        item.addPrimaryKey("P_ITEM").addColumn(id);
        Column name = item.addColumn("NAME");
        name.setType(Types.VARCHAR);
        name.setSize(20);
        name.setNotNull(true);
        name.setDefault("x");
        Column ref = item.addColumn("OWNER_ID");
        ref.setType(Types.BIGINT);
        ForeignKey fk = item.addForeignKey("F_ITEM");
        fk.join(ref, oid);
        fk.setDeleteAction(ForeignKey.ACTION_CASCADE);
        item.addIndex("I_ITEM").addColumn(name);
        return new Table[]{ owner, item };
    }

    @Test
    public void testDDL() {
        Table item = tables()[1];
        // Each dictionary writes auto-increment its own way: IDENTITY, BIGSERIAL, or
        // AUTO_INCREMENT plus the INNODB engine. The foreign key and index are not in the create
        // statement.
        assertEquals("CREATE TABLE ITEM (ID BIGINT NOT NULL IDENTITY, "
            + "NAME VARCHAR(20) DEFAULT 'x' NOT NULL, OWNER_ID BIGINT, "
            + "CONSTRAINT P_ITEM PRIMARY KEY (ID))",
            new HSQLDictionary().getCreateTableSQL(item)[0]);
        assertEquals("CREATE TABLE ITEM (ID BIGSERIAL NOT NULL, "
            + "NAME VARCHAR(20) DEFAULT 'x' NOT NULL, OWNER_ID BIGINT, "
            + "CONSTRAINT P_ITEM PRIMARY KEY (ID))",
            new PostgresDictionary().getCreateTableSQL(item)[0]);
        assertEquals("CREATE TABLE ITEM (ID BIGINT NOT NULL AUTO_INCREMENT, "
            + "NAME VARCHAR(20) DEFAULT 'x' NOT NULL, OWNER_ID BIGINT, "
            + "CONSTRAINT P_ITEM PRIMARY KEY (ID)) ENGINE = INNODB",
            new MySQLDictionary().getCreateTableSQL(item)[0]);

        ForeignKey fk = item.getForeignKeys()[0];
        assertEquals("ALTER TABLE ITEM ADD CONSTRAINT F_ITEM FOREIGN KEY "
            + "(OWNER_ID) REFERENCES OWNER (ID) ON DELETE CASCADE",
            new HSQLDictionary().getAddForeignKeySQL(fk)[0]);
        assertEquals("ALTER TABLE ITEM DROP FOREIGN KEY F_ITEM",
            new MySQLDictionary().getDropForeignKeySQL(fk)[0]);
        assertEquals("CREATE INDEX I_ITEM ON ITEM (NAME)",
            new PostgresDictionary().getCreateIndexSQL(item.getIndexes()[0])[0]);
        assertEquals("ALTER TABLE ITEM ADD NAME VARCHAR(20) DEFAULT 'x' "
            + "NOT NULL", new HSQLDictionary().getAddColumnSQL
            (item.getColumn("NAME"))[0]);

        // logical keys make no DDL
        fk.setDeleteAction(ForeignKey.ACTION_NONE);
        assertEquals(0, new HSQLDictionary().getAddForeignKeySQL(fk).length);
    }

    /**
     * Distinct ITEM IDs ordered by ID, over rows start up to end: 10 and 15 give an offset of 10
     * and a count of 5.
     */
    private static String select(DBDictionary dict, long start, long end) {
        return dict.toSelect(new SQLBuffer(dict).append("ID"),
            new SQLBuffer(dict).append("ITEM"), null, null, null,
            new SQLBuffer(dict).append("ID"), true, false, start,
            end).getSQL();
    }

    @Test
    public void testSelectRange() {
        // HSQLDB writes the range after SELECT as offset then count, Postgres as LIMIT count
        // OFFSET offset, MySQL as LIMIT offset, count.
        assertEquals("SELECT LIMIT 10 5 DISTINCT ID FROM ITEM ORDER BY ID",
            select(new HSQLDictionary(), 10, 15));
        assertEquals("SELECT DISTINCT ID FROM ITEM ORDER BY ID LIMIT 5 "
            + "OFFSET 10", select(new PostgresDictionary(), 10, 15));
        assertEquals("SELECT DISTINCT ID FROM ITEM ORDER BY ID LIMIT 10, 5",
            select(new MySQLDictionary(), 10, 15));
        // The base dictionary writes no range clause, and no dictionary writes one for the full
        // range 0 to Long.MAX_VALUE.
        assertEquals("SELECT DISTINCT ID FROM ITEM ORDER BY ID",
            select(new DBDictionary(), 10, 15));
        assertEquals("SELECT DISTINCT ID FROM ITEM ORDER BY ID",
            select(new HSQLDictionary(), 0, Long.MAX_VALUE));
    }

    @Test
    public void testValidNames() {
        DBDictionary dict = new DBDictionary();
        Table item = tables()[1];
        // value becomes value0 and name, which ITEM already has as NAME, becomes name1; a leading
        // digit gets an N prefix and the dash is removed.
        assertEquals("value0", dict.getValidColumnName("value", item));
        assertEquals("N2ab", dict.getValidColumnName("2a-b", item));
        assertEquals("name1", dict.getValidColumnName("name", item));
        // Long names are cut to 30 characters.
        assertEquals(30, dict.getValidColumnName
            ("averyveryveryverylongcolumnname_x", item).length());
        // With I_ITEM_NAME taken, the index name for NAME gets the suffix 1.
        item.addIndex("I_ITEM_NAME");
        assertEquals("I_ITEM_NAME1", dict.getValidIndexName("NAME", item));
    }
}
