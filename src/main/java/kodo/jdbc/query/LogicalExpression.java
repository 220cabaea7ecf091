package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Two expressions joined by AND or OR.
 */
class LogicalExpression
    implements JDBCExpression {

    /**
     * The spaces let the operator be appended directly between the parenthesized sides.
     */
    public static final String AND = " AND ";
    public static final String OR = " OR ";

    private final JDBCExpression _exp1;
    private final JDBCExpression _exp2;
    private final String _op;
    private Joins _joins = null;

    public LogicalExpression (JDBCExpression exp1, JDBCExpression exp2,
        String op) {
        _exp1 = exp1;
        _exp2 = exp2;
        _op = op;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
        // Both sides are initialized first, because their joins are read straight afterwards.
        _exp1.initialize (kpm, sel, contains);
        _exp2.initialize (kpm, sel, contains);
        if (OR.equals (_op)) {
            // made part of the select now, before the SQL of either side adds the same joins
            // as inner joins, since a table keeps the join it is first reached with
            _joins = sel.outer (sel.and (_exp1.getJoins (), _exp2.getJoins ()));
            sel.addJoins (null, _joins);
        } else
            _joins = sel.and (_exp1.getJoins (), _exp2.getJoins ());
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        // Each side is parenthesized to keep its grouping, as in (a) AND (b OR c).
        buf.append ("(");
        _exp1.appendTo (buf, kpm, params, contains);
        buf.append (")").append (_op).append ("(");
        _exp2.appendTo (buf, kpm, params, contains);
        buf.append (")");
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
        _exp1.clearParameters ();
        _exp2.clearParameters ();
    }

    public Joins getJoins () {
        return _joins;
    }

    public boolean hasContainsExpression () {
        return _exp1.hasContainsExpression ()
            || _exp2.hasContainsExpression ();
    }

    public boolean hasVariable (Variable var) {
        return _exp1.hasVariable (var) || _exp2.hasVariable (var);
    }
}
