package kodo.jdbc.schema;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Types;

import kodo.util.UserException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Schemas written as XML read back the same.
 */
public class XMLSchemaTest {

    /**
     * Serialises every table in the group with the same flag each time, so two outputs compare as
     * text.
     */
    private static String write(SchemaGroup group)
        throws Exception {
        XMLSchemaSerializer ser = new XMLSchemaSerializer(null);
        ser.addTables(group);
        StringWriter out = new StringWriter();
        ser.serialize(out, true);
        return out.toString();
    }

    private static SchemaGroup read(String xml)
        throws Exception {
        XMLSchemaParser parser = new XMLSchemaParser(null);
        parser.parse(new StringReader(xml), "test");
        return parser.getSchemaGroup();
    }

    @Test
    public void testRoundTrip()
        throws Exception {
        SchemaGroup group = new SchemaGroup();
        Schema schema = group.addSchema("S");
        Table owner = schema.addTable("OWNER");
        Column id = owner.addColumn("ID");
        id.setType(Types.BIGINT);
        owner.addPrimaryKey("P_OWNER").addColumn(id);
        Column kind = owner.addColumn("KIND");
        kind.setType(Types.VARCHAR);
        kind.setSize(10);
        // A default with < and quotes has to be escaped on write and restored on read.
        kind.setDefault("a<\"b\"");

        // ITEM lives in a second, unnamed schema and links to S.OWNER, so the foreign key crosses
        // schemas.
        Table item = group.addSchema().addTable("ITEM");
        Column ref = item.addColumn("OWNER_ID");
        ref.setType(Types.BIGINT);
        ref.setNotNull(true);
        Column num = item.addColumn("NUM");
        num.setType(Types.NUMERIC);
        num.setSize(10);
        num.setDecimalDigits(2);
        item.addIndex("I_ITEM").setColumns(new Column[]{ ref, num });
        ForeignKey fk = item.addForeignKey("F_ITEM");
        fk.join(ref, id);
        // Constant joins go both ways: "x" against the primary key column KIND, and the local NUM
        // fixed to 5.
        fk.joinConstant("x", kind);
        fk.joinConstant(num, new Integer(5));
        fk.setDeleteAction(ForeignKey.ACTION_CASCADE);
        fk.setDeferred(true);

        String xml = write(group);
        SchemaGroup copy = read(xml);
        // Writing the parsed copy must give the same text, so every attribute survives the round
        // trip.
        assertEquals(xml, write(copy));
        ForeignKey fkCopy = copy.findTable("ITEM").getForeignKey("F_ITEM");
        assertEquals("S.OWNER", fkCopy.getPrimaryKeyTable().getFullName());
        assertEquals("x", fkCopy.getPrimaryKeyConstant
            (fkCopy.getConstantPrimaryKeyColumns()[0]));
        assertEquals(ForeignKey.ACTION_CASCADE, fkCopy.getDeleteAction());
    }

    @Test
    public void testUnknownForeignKeyTable()
        throws Exception {
        try {
            // A foreign key to a table the document does not define fails on parse.
            read("<schemas><schema><table name=\"T\"><column name=\"C\" "
                + "type=\"integer\"/><fk to-table=\"NONE\"><join column=\"C\" "
                + "to-column=\"ID\"/></fk></table></schema></schemas>");
            fail("unknown table");
        } catch (UserException ue) {
        }
    }
}
