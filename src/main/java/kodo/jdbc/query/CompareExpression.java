package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * A comparison of two values, column by column. A comparison with null is
 * written as a null test.
 */
class CompareExpression
    implements JDBCExpression {

    public static final String EQUAL = "=";
    public static final String NOT_EQUAL = "<>";

    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private final String _op;
    private Select _sel = null;
    private Joins _joins = null;

    public CompareExpression (JDBCValue val1, JDBCValue val2, String op) {
        _val1 = val1;
        _val2 = val2;
        _op = op;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
        _val1.initialize (kpm, sel, true);
        _val2.initialize (kpm, sel, true);
        _sel = sel;
        // Both sides' joins are combined once here and reused by appendTo and getJoins.
        _joins = sel.and (_val1.getJoins (), _val2.getJoins ());
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        // Each side gets the other so that parameters can take their type from it.
        _val1.calculateValue (kpm, params, _val2);
        _val2.calculateValue (kpm, params, _val1);
        if (isNull (_val1) || isNull (_val2)) {
            // If both sides are null constants, the first one is the value tested.
            JDBCValue val = (isNull (_val2)) ? _val1 : _val2;
            // Other operators against null can never hold, so they become an always-false test.
            if (EQUAL.equals (_op))
                val.appendIsNull (buf, kpm);
            else if (NOT_EQUAL.equals (_op))
                val.appendIsNotNull (buf, kpm);
            else
                buf.append ("1 <> 1");
        } else {
            // several columns are unequal if not all of them are equal
            int len = Math.max (_val1.length (), _val2.length ());
            // A single column uses the operator directly; only several columns need the NOT.
            boolean not = len > 1 && NOT_EQUAL.equals (_op);
            if (not)
                buf.append ("NOT (");
            // For two columns and "=", this gives "a1 = b1 AND a2 = b2"; for "<>", it gives "NOT
            // (a1 = b1 AND a2 = b2)".
            for (int i = 0; i < len; i++) {
                if (i > 0)
                    buf.append (" AND ");
                _val1.appendTo (buf, i, kpm);
                buf.append (" ").append ((not) ? EQUAL : _op).append (" ");
                _val2.appendTo (buf, i, kpm);
            }
            if (not)
                buf.append (")");
        }
        // Joins are added after the condition; this needs the select stored by initialize.
        _sel.addJoins (buf, _joins);
    }

    private static boolean isNull (JDBCValue val) {
        // Only constants are known to be null while the SQL is written.
        return val instanceof Constant && ((Constant) val).isNull ();
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
        _val1.clearParameters ();
        _val2.clearParameters ();
    }

    public Joins getJoins () {
        return _joins;
    }

    public boolean hasContainsExpression () {
        // A comparison never binds a variable on its own.
        return false;
    }

    public boolean hasVariable (Variable var) {
        return _val1.hasVariable (var) || _val2.hasVariable (var);
    }
}
