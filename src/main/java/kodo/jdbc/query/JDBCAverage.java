/*
 * Writes an AVG aggregate around a value and reports the type code of its result.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Average;
import kodo.runtime.KodoPersistenceManager;

/**
 * Average Kodo extension.
 */
class JDBCAverage
    extends Average
    implements JDBCAggregateListener {

    public int select(SQLBuffer buf, JDBCValue val, ClassMapping mapping,
        KodoPersistenceManager kpm) {
        buf.append("AVG(");
        val.appendTo(buf, 0, kpm);
        buf.append(")");

        // A field path reports its field's declared type code; any other value, or a path without
        // a field mapping, falls back to the fixed code below.
        if (val instanceof SQLPath) {
            FieldMapping fm = ((SQLPath) val).getFieldMapping();
            if (fm != null)
                return fm.getDeclaredTypeCode();
        }
        return 7;
    }
}
