/*
 * Writes the target value wrapped in the SQL LOWER function, so a target rendered as col becomes
 * LOWER(col); the argument and candidate mapping are ignored.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.ToLowerCase;
import kodo.runtime.KodoPersistenceManager;

/**
 * ToLowerCase Kodo extension.
 */
class JDBCToLowerCase
    extends ToLowerCase
    implements JDBCFilterListener {

    public void where(SQLBuffer sel, JDBCValue target, JDBCValue arg,
    	ClassMapping type, KodoPersistenceManager kpm) {
        sel.append("LOWER(");
        target.appendTo(sel, 0, kpm);
        sel.append(")");
    }
}
