package kodo.jdbc.query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import kodo.jdbc.sql.HSQLDictionary;
import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import org.junit.Test;

/**
 * The SQL that each query extension writes for a column.
 */
public class JDBCExtensionsTest {

    /**
     * A fixed column so each extension's SQL can be compared as text; only its type and the SQL it
     * appends are used.
     */
    private static final JDBCValue NAME = new AbstractValue () {
        public Class getType () {
            return String.class;
        }

        public void appendTo (SQLBuffer buf, int index,
            KodoPersistenceManager kpm) {
            buf.append ("t0.NAME");
        }
    };

    /**
     * Runs a filter extension on NAME against arg as a string constant, whose value is calculated
     * up front with no query context.
     */
    private static SQLBuffer where (JDBCFilterListener listener, Object arg) {
        Constant c = new Constant (arg, kodo.query.Constant.TYPE_STRING);
        c.calculateValue (null, null, null);
        SQLBuffer buf = new SQLBuffer (new HSQLDictionary ());
        listener.where (buf, NAME, c, null, null);
        return buf;
    }

    /**
     * A null param means the SQL must bind no parameter at all.
     */
    private static void assertSQL (String sql, Object param, SQLBuffer buf) {
        assertEquals (sql, buf.getSQL ());
        assertEquals ((param == null) ? Collections.EMPTY_LIST
            : Arrays.asList (new Object[]{ param }), buf.getParameters ());
    }

    @Test
    public void testStringMethods () {
        // The wildcard goes into the bound value, not the SQL text: "ab" binds as "ab%".
        assertSQL ("t0.NAME LIKE ?", "ab%", where (new JDBCStartsWith (), "ab"));
        assertSQL ("t0.NAME LIKE ?", "%ab", where (new JDBCEndsWith (), "ab"));
        // A null suffix matches no row, written as an always-false test with nothing bound.
        assertSQL ("1 <> 1", null, where (new JDBCEndsWith (), null));
        // Regex . becomes _ and .* becomes %, so "a.*b." binds as "a%b_".
        assertSQL ("t0.NAME LIKE ?", "a%b_", where (new JDBCMatches (),
            "a.*b."));
        // The (?i) flag lowers both sides: the column through LOWER and the pattern "Ab.*" to
        // "ab%".
        assertSQL ("LOWER(t0.NAME) LIKE ?", "ab%", where (new JDBCMatches (),
            "(?i)Ab.*"));
        assertSQL ("LOWER(t0.NAME)", null, where (new JDBCToLowerCase (), null));
        assertSQL ("UPPER(t0.NAME)", null, where (new JDBCToUpperCase (), null));
    }

    /**
     * The argument has to be a constant; a column expression is rejected.
     */
    @Test(expected = UserException.class)
    public void testStartsWithNeedsConstant () {
        new JDBCStartsWith ().where (new SQLBuffer (new HSQLDictionary ()),
            NAME, NAME, null, null);
    }

    @Test
    public void testAggregatesAndFunctions () {
        // All five expressions go into one buffer, so none may add a separator of its own; the ",
        // " pieces come from the test.
        SQLBuffer buf = new SQLBuffer (new HSQLDictionary ());
        assertEquals (6, new JDBCCount ().select (buf, NAME, null, null));
        buf.append (", ");
        assertEquals (7, new JDBCAverage ().select (buf, NAME, null, null));
        buf.append (", ");
        new Sqrt (NAME).appendTo (buf, 0, null);
        buf.append (", ");
        new Abs (NAME).appendTo (buf, 0, null);
        buf.append (", ");
        new MathValue (NAME, NAME, MathValue.MOD).appendTo (buf, 0, null);
        assertSQL ("COUNT(t0.NAME), AVG(t0.NAME), SQRT(t0.NAME),"
            + " ABS(t0.NAME), MOD(t0.NAME, t0.NAME)", null, buf);
    }
}
