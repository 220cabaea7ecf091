package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.AggregateListener;
import kodo.runtime.KodoPersistenceManager;

/**
 * An aggregate listener that writes its own SQL, so that queries using it
 * run in the database.
 */
public interface JDBCAggregateListener
    extends AggregateListener {

    /**
     * Append the SQL of this aggregate over the given value and return the
     * field type code its result is read with.
     *
     * @param mapping the candidate mapping of the query
     */
    public int select (SQLBuffer sql, JDBCValue val, ClassMapping mapping,
        KodoPersistenceManager kpm);
}
