package kodo.jdbc.schema;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.sql.Connection;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.util.UserException;

import org.junit.Test;

import serp.util.Options;

import static org.junit.Assert.*;

/**
 * Native sequence values read with the configured query.
 */
public class ClassSequenceFactoryTest {

    @Test
    public void testNextValues()
        throws Exception {
        JDBCConfiguration conf = SchemaToolTest.newConfiguration("classseq");
        DataSource ds = conf.getDataSource2(null);
        Connection conn = ds.getConnection();
        // The sequence is created under the name the factory uses without being given one; ONEROW
        // supplies the row the select reads from.
        conn.createStatement().execute("CREATE SEQUENCE JDOSEQUENCE");
        conn.createStatement().execute("CREATE TABLE ONEROW (X INTEGER)");

        ClassSequenceFactory seq = new ClassSequenceFactory();
        seq.setFormat("SELECT NEXT VALUE FOR {0} FROM {1}");
        seq.setTableName("ONEROW");
        // With ONEROW empty the select returns no row, which is a user error rather than a zero.
        try {
            seq.getNext(null, ds);
            fail("no row");
        } catch (UserException ue) {
        }
        conn.createStatement().execute("INSERT INTO ONEROW VALUES (1)");
        long first = seq.getNext(null, ds);
        // Each call draws one value, so consecutive calls differ by one.
        assertEquals(first + 1, seq.getNext(null, ds));
        conn.close();

        // the tool uses the configured native factory's query
        PrintStream out = System.out;
        // The tool prints the value it draws; System.out is swapped to catch it and put back in
        // finally even on failure.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            Options cmd = new Options();
            cmd.setFromCmdLine(new String[]{
                "-ConnectionDriverName", "org.hsqldb.jdbcDriver",
                "-ConnectionURL", "jdbc:hsqldb:mem:classseq",
                "-ConnectionUserName", "sa", "-SequenceFactory",
                "native(Format=\"SELECT NEXT VALUE FOR {0} FROM {1}\", "
                + "TableName=ONEROW)" });
            assertTrue(ClassSequenceFactory.run(new JDBCConfigurationImpl(),
                new String[0], cmd));
        } finally {
            System.setOut(out);
        }
        // Two values were drawn above from the same in-memory database, so the tool's is first +
        // 2.
        assertEquals(String.valueOf(first + 2), bytes.toString().trim());

        Options opts = new Options();
        opts.setFromCmdLine(new String[]{ "-help" });
        // With -help, run does nothing and returns false.
        assertFalse(ClassSequenceFactory.run(conf, new String[0], opts));
    }
}
