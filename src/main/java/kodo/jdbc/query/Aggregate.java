package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * The value of a {@link JDBCAggregateListener} over a value; read with
 * the type code the listener gives.
 */
class Aggregate
    extends AbstractValue {

    private final JDBCAggregateListener _listener;
    private final JDBCValue _arg;
    private final ClassMapping _mapping;
    /**
     * Set only by appendTo; load reads -1 if the SQL was never appended.
     */
    private int _typeCode = -1;

    public Aggregate (JDBCAggregateListener listener, JDBCValue arg,
        ClassMapping mapping) {
        _listener = listener;
        _arg = arg;
        _mapping = mapping;
    }

    public Class getType () {
        // The listener decides the result type from the argument type.
        return _listener.getType (new Class[]{ _arg.getType () });
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        boolean crit) {
        // The argument is initialized as not a criterion, since it is only aggregated.
        _arg.initialize (kpm, sel, false);
    }

    public void calculateValue (KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
        // No other side to compare with, so null is passed.
        _arg.calculateValue (kpm, params, null);
    }

    public void appendTo (SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        // The listener writes the SQL and returns the type code that load must use.
        _typeCode = _listener.select (buf, _arg, _mapping, kpm);
    }

    public void clearParameters () {
        _arg.clearParameters ();
    }

    public Joins getJoins () {
        return _arg.getJoins ();
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Relies on the type code set when the SQL was appended.
        return res.getObject (this, _typeCode, null);
    }

    public boolean hasVariable (Variable var) {
        return _arg.hasVariable (var);
    }
}
