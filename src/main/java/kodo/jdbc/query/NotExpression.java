package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * The negation of an expression.
 */
class NotExpression
    implements JDBCExpression {

    private final JDBCExpression _exp;

    public NotExpression (JDBCExpression exp) {
        _exp = exp;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
        _exp.initialize (kpm, sel, contains);
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        // The parentheses make NOT cover the whole inner expression, not just its first term.
        buf.append ("NOT (");
        _exp.appendTo (buf, kpm, params, contains);
        buf.append (")");
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
        _exp.clearParameters ();
    }

    public Joins getJoins () {
        // Negation reaches the same tables as the inner expression.
        return _exp.getJoins ();
    }

    public boolean hasContainsExpression () {
        return _exp.hasContainsExpression ();
    }

    public boolean hasVariable (Variable var) {
        return _exp.hasVariable (var);
    }
}
