package kodo.jdbc.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belridex.rop.ResultObjectProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.jdbc.sql.ResultSetResult;
import kodo.jdbc.sql.SQLBuffer;

import org.junit.Test;

/**
 * The rows of a SQL query as projections, as the SQL query's executor
 * reads them (behind the query's licence check).
 */
public class SQLProjectionTest {

    /**
     * Runs a fixed query over P and opens the provider; the caller closes it. A null cls gives
     * each row as an Object[] in select order, a Map class gives it keyed by column name.
     */
    private static ResultObjectProvider run (Connection conn, Class cls)
        throws Exception {
        DBDictionary dict = new HSQLDictionary ();
        SQLBuffer buf = new SQLBuffer (dict).append
            ("SELECT ID, NAME FROM P WHERE ID > 1 ORDER BY ID");
        PreparedStatement stmnt = buf.prepareStatement (conn);
        ResultObjectProvider rop = new SQLProjectionResultObjectProvider
            (null, null, new ResultSetResult (null, stmnt,
            stmnt.executeQuery (), dict), cls);
        rop.open ();
        return rop;
    }

    @Test
    public void testRows ()
        throws Exception {
        Class.forName ("org.hsqldb.jdbcDriver");
        Connection conn = DriverManager.getConnection
            ("jdbc:hsqldb:mem:sqlprojection", "sa", "");
        conn.createStatement ().execute
            ("CREATE TABLE P (ID INT, NAME VARCHAR(10))");
        PreparedStatement insert = conn.prepareStatement
            ("INSERT INTO P VALUES (?, ?)");
        // Inserts 1 a, 2 b and 3 c; ID > 1 leaves two rows, 2 b then 3 c.
        for (int i = 1; i <= 3; i++) {
            insert.setInt (1, i);
            insert.setString (2, String.valueOf ((char) ('a' + i - 1)));
            insert.executeUpdate ();
        }

        ResultObjectProvider rop = run (conn, null);
        assertTrue (rop.next ());
        assertEquals (Arrays.asList (new Object[]{ new Integer (2), "b" }),
            Arrays.asList ((Object[]) rop.getResultObject ()));
        assertTrue (rop.next ());
        // Only two rows pass the filter, so a third next is false.
        assertFalse (rop.next ());
        rop.close ();

        rop = run (conn, HashMap.class);
        assertTrue (rop.next ());
        // The map is keyed by column name: NAME gives "b".
        assertEquals ("b", ((Map) rop.getResultObject ()).get ("NAME"));
        rop.close ();
        conn.close ();
    }
}
