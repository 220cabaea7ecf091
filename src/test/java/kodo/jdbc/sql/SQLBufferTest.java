package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * SQL with parameters, bound through the dictionary against HSQLDB.
 */
public class SQLBufferTest {

    @Test
    public void testParameters()
        throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        Connection conn = DriverManager.getConnection
            ("jdbc:hsqldb:mem:sqlbuffer", "sa", "");
        conn.createStatement().executeUpdate("CREATE TABLE ITEM (ID INTEGER, "
            + "NAME VARCHAR(20), CREATED TIMESTAMP, DATA LONGVARBINARY)");
        DBDictionary dict = new HSQLDictionary();
        Table table = new Table("ITEM", null);
        Column name = table.addColumn("NAME");
        Column data = table.addColumn("DATA");
        // The column type is set here because the StringBuffer is appended together with this
        // column.
        data.setType(Types.LONGVARBINARY);

        Date now = new Date();
        // Every appendValue becomes a ? placeholder, including the string holding a quote, so the
        // SQL needs no escaping. Four values give four parameters.
        SQLBuffer insert = new SQLBuffer(dict).append("INSERT INTO ").
            append(table).append(" VALUES (").appendValue(new Integer(1)).
            append(", ").appendValue("it's").append(", ").appendValue(now).
            append(", ").appendValue(new StringBuffer("x"), data).append(")");
        assertEquals("INSERT INTO ITEM VALUES (?, ?, ?, ?)", insert.getSQL());
        assertEquals(4, insert.getParameters().size());
        PreparedStatement stmnt = insert.prepareStatement(conn);
        assertEquals(1, stmnt.executeUpdate());
        stmnt.close();

        SQLBuffer where = new SQLBuffer(dict).appendClause(name, " = ",
            "it's");
        // The closing 0 and 1 ask for at most one row; after the first row is read, the test
        // checks that there is no second.
        SQLBuffer sel = dict.toSelect(new SQLBuffer(dict).append
            ("ID, CREATED, DATA"), new SQLBuffer(dict).append(table), where,
            null, null, null, false, false, 0, 1);
        stmnt = sel.prepareStatement(conn);
        ResultSet rs = stmnt.executeQuery();
        assertTrue(rs.next());
        assertEquals(1, dict.getInt(rs, 1));
        // The Date must come back equal through the TIMESTAMP column.
        assertEquals(now, dict.getDate(rs, 2));
        assertEquals("x", dict.getTyped(rs, 3, 10).toString());
        assertFalse(rs.next());
        stmnt.close();

        // A null value turns the clause into IS NULL instead of "= ?".
        assertEquals("NAME IS NULL", new SQLBuffer(dict).appendClause(name,
            " = ", null).getSQL());
        conn.close();
    }
}
