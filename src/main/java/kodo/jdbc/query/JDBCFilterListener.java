package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.FilterListener;
import kodo.runtime.KodoPersistenceManager;

/**
 * A filter listener that writes its own SQL, so that queries using it run
 * in the database.
 */
public interface JDBCFilterListener
    extends FilterListener {

    /**
     * Append the SQL of this listener applied to the target and argument,
     * either of which may be null.
     *
     * @param type the candidate mapping of the query
     */
    public void where (SQLBuffer sql, JDBCValue target, JDBCValue arg,
        ClassMapping type, KodoPersistenceManager kpm);
}
