package kodo.jdbc.sql;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;

import org.junit.Test;

public class RowImplTest {

    private final DBDictionary _dict = new HSQLDictionary();
    private final Table _table = new Table("ROWTEST", null);
    private final Column _id = _table.addColumn("ID");
    private final Column _name = _table.addColumn("NAME");
    private final Column _data = _table.addColumn("DATA");

    /**
     * Prepares the row's SQL fresh on each call and binds its parameters through the dictionary,
     * so one row can run more than once. Returns the update count.
     */
    private int execute(Connection conn, RowImpl row)
        throws Exception {
        PreparedStatement stmnt = conn.prepareStatement(row.getSQL(_dict));
        row.setParameters(stmnt, _dict);
        int count = stmnt.executeUpdate();
        stmnt.close();
        return count;
    }

    @Test
    public void testInsertUpdateDelete()
        throws Exception {
        // Registers the HSQLDB driver so that DriverManager can open the in-memory URL below.
        Class.forName("org.hsqldb.jdbcDriver");
        Connection conn = DriverManager.getConnection
            ("jdbc:hsqldb:mem:rowtest", "sa", "");
        conn.createStatement().execute("CREATE TABLE ROWTEST (ID INTEGER, "
            + "NAME VARCHAR(20), DATA LONGVARBINARY)");

        RowImpl ins = new RowImpl(_table, Row.ACTION_INSERT);
        ins.setInt(_id, 1);
        // A null set this way is written as a literal NULL rather than a placeholder, as the
        // expected INSERT shows.
        ins.setNull(_name);
        ins.setObject(_data, Arrays.asList(new String[]{ "x" }), 10, null);
        assertEquals("INSERT INTO ROWTEST (ID, NAME, DATA) VALUES (?, NULL, ?)",
            ins.getSQL(_dict));
        assertEquals(1, execute(conn, ins));

        RowImpl upd = new RowImpl(_table, Row.ACTION_UPDATE);
        // An update with no columns set yields empty SQL, not a malformed statement.
        assertEquals("", upd.getSQL(_dict));
        upd.setString(_name, "a");
        upd.whereObject(_id, new Integer(1), 5, null);
        // The second run below matches nothing, because the first run set NAME to "a" and so NAME
        // IS NULL no longer holds.
        upd.whereNull(_name);
        assertEquals("UPDATE ROWTEST SET NAME = ? WHERE ID = ? AND NAME IS NULL",
            upd.getSQL(_dict));
        assertEquals(1, execute(conn, upd));
        assertEquals(0, execute(conn, upd));

        ResultSet rs = conn.createStatement().executeQuery
            ("SELECT NAME, DATA FROM ROWTEST");
        rs.next();
        assertEquals("a", rs.getString(1));
        assertEquals(Arrays.asList(new String[]{ "x" }),
            _dict.getBlobObject(rs, 2));

        RowImpl del = new RowImpl(_table, Row.ACTION_DELETE);
        del.whereObject(_id, new Integer(1), 5, null);
        RowImpl copy = new RowImpl(_table, Row.ACTION_DELETE);
        // The copy carries over the where clause, so it produces the same DELETE as the original
        // row.
        del.copyInto(copy, true);
        assertEquals("DELETE FROM ROWTEST WHERE ID = ?", copy.getSQL(_dict));
        assertEquals(1, execute(conn, copy));
        // Dropping the table lets the in-memory database create it again if the test reruns in the
        // same JVM.
        conn.createStatement().execute("DROP TABLE ROWTEST");
        conn.close();
    }
}
