package com.belridex.jdbc;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Clauses start lines, long lines wrap, statements are spaced.
 */
public class SQLFormatterTest {

    /**
     * The formatter's output uses the platform line separator.
     */
    private static final String NL = System.getProperty ("line.separator");

    @Test
    public void clausesAndWrapping () {
        SQLFormatter f = new SQLFormatter ();
        // "FROM" inside the quoted literal starts no clause, and its double space is kept.
        assertEquals ("SELECT a, b" + NL + "    FROM t" + NL
            + "    WHERE a = 'x  FROM y'" + NL + "    ORDER BY b",
            f.prettyPrint ("SELECT a, b FROM t WHERE a = 'x  FROM y' "
            + "ORDER BY b").toString ());

        f.setLineLength (20);
        // With 20 characters the column list wraps after "(a," and the continuation is indented
        // four spaces.
        assertEquals ("INSERT INTO t1 (a," + NL + "    b)" + NL
            + "    VALUES (1, 2)", f.prettyPrint
            ("INSERT INTO t1 (a, b) VALUES (1, 2)").toString ());
    }

    @Test
    public void multiLineStatements () {
        SQLFormatter f = new SQLFormatter ();
        f.setMultiLine (true);
        // Each statement gets its own line, and the last one gains a semicolon.
        assertEquals ("CREATE TABLE a (x INTEGER);" + NL
            + "DROP TABLE b;", f.prettyPrint
            ("CREATE TABLE a (x INTEGER); DROP TABLE b").toString ());
        f.setDoubleSpace (true);
        // Double spacing adds a blank line between statements; the semicolon inside quotes does
        // not split one.
        assertEquals ("DROP TABLE a;" + NL + NL + "DROP TABLE 'b;c';",
            f.prettyPrint ("DROP TABLE a;\nDROP TABLE 'b;c';").toString ());
    }
}
