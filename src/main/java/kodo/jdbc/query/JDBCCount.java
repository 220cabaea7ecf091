/*
 * Writes a COUNT aggregate around the given value and always reports the fixed type code 6,
 * whatever the value's type.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Count;
import kodo.runtime.KodoPersistenceManager;

/**
 * Count Kodo extension.
 */
class JDBCCount
    extends Count
    implements JDBCAggregateListener {

    public int select(SQLBuffer buf, JDBCValue val, ClassMapping mapping,
        KodoPersistenceManager kpm) {
        buf.append("COUNT(");
        val.appendTo(buf, 0, kpm);
        buf.append(")");
        return 6;
    }
}
