package kodo.jdbc.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.ResultSetResult;
import kodo.jdbc.sql.SQLResultObjectProvider;
import kodo.query.ResultPacker;

/**
 * Gives the rows of a result as projections: a single value, or an array
 * of the values of the row.
 */
public class SQLProjectionResultObjectProvider
    extends SQLResultObjectProvider {

    private final JDBCStoreManager _store;
    private final JDBCFetchConfiguration _fetch;
    private final Result _res;
    private final JDBCValue[] _vals;
    private final Class _resultClass;
    private ResultPacker _packer = null;

    /**
     * The columns of the rows of a SQL query, packed into instances of the
     * result class if it is given.
     */
    public SQLProjectionResultObjectProvider (JDBCStoreManager store,
        JDBCFetchConfiguration fetch, ResultSetResult res, Class resultClass) {
        // Passes null values, so getResultObject reads the raw columns of the JDBC result set.
        // This is the only path that reaches the ResultSetResult cast there.
        this (store, fetch, res, null, resultClass);
    }

    /**
     * The selected values of a query.
     */
    public SQLProjectionResultObjectProvider (JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, JDBCValue[] vals) {
        // No result class is given, so rows are returned as loaded and never packed.
        this (store, fetch, res, vals, null);
    }

    private SQLProjectionResultObjectProvider (JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, JDBCValue[] vals,
        Class resultClass) {
        // No mapping is passed up, since each row object is built in getResultObject.
        super (null, store, fetch, res);
        _store = store;
        _fetch = fetch;
        _res = res;
        _vals = vals;
        _resultClass = resultClass;
    }

    /**
     * A row of one value comes back bare, and a wider row as an Object[]. For example, three
     * selected columns give an array of length 3.
     */
    public Object getResultObject ()
        throws SQLException {
        Object[] row;
        if (_vals != null) {
            row = new Object[_vals.length];
            for (int i = 0; i < row.length; i++)
                row[i] = _vals[i].load (_res, _store, _fetch);
            return (row.length == 1) ? row[0] : row;
        }

        // Only reached through the first constructor, whose result is always a ResultSetResult.
        ResultSet rs = ((ResultSetResult) _res).getResultSet ();
        ResultSetMetaData meta = rs.getMetaData ();
        row = new Object[meta.getColumnCount ()];
        for (int i = 0; i < row.length; i++)
            row[i] = rs.getObject (i + 1);
        if (_resultClass == null)
            return (row.length == 1) ? row[0] : row;
        // The packer is built once, from the column labels, and reused for later rows of the same
        // result.
        if (_packer == null) {
            String[] aliases = new String[row.length];
            for (int i = 0; i < aliases.length; i++)
                aliases[i] = meta.getColumnLabel (i + 1);
            // The labels serve as the aliases that the values are packed under.
            _packer = new ResultPacker ((Class[]) null, aliases, _resultClass);
        }
        return _packer.pack (row);
    }
}
