package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * An expression that is always true, for an empty filter.
 */
class EmptyExpression
    implements JDBCExpression {

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        // True for every row, so the where clause stays well formed with no filter.
        buf.append ("1 = 1");
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
    }

    public Joins getJoins () {
        // Adds no tables to the select.
        return null;
    }

    public boolean hasContainsExpression () {
        return false;
    }

    public boolean hasVariable (Variable var) {
        return false;
    }
}
