package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Whether a collection or map value is empty.
 */
class IsEmptyExpression
    implements JDBCExpression {

    private final JDBCValue _val;

    public IsEmptyExpression (JDBCValue val) {
        _val = val;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
        // Initialized as a criterion of the filter.
        _val.initialize (kpm, sel, true);
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        // Values are worked out here because the parameter values first arrive with appendTo.
        // There is no other value to convert against.
        _val.calculateValue (kpm, params, null);
        _val.appendIsEmpty (buf, kpm);
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
        _val.clearParameters ();
    }

    public Joins getJoins () {
        return _val.getJoins ();
    }

    public boolean hasContainsExpression () {
        return false;
    }

    public boolean hasVariable (Variable var) {
        return _val.hasVariable (var);
    }
}
