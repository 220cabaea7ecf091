/*
 * Writes the target value wrapped in the SQL UPPER function, so a target rendered as col becomes
 * UPPER(col); the argument and candidate mapping are ignored.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.ToUpperCase;
import kodo.runtime.KodoPersistenceManager;

/**
 * ToUpperCase Kodo extension.
 */
class JDBCToUpperCase
    extends ToUpperCase
    implements JDBCFilterListener {

    public void where(SQLBuffer sel, JDBCValue target, JDBCValue arg,
    	ClassMapping type, KodoPersistenceManager kpm) {
        sel.append("UPPER(");
        target.appendTo(sel, 0, kpm);
        sel.append(")");
    }
}
