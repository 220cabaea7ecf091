package kodo.jdbc.sql;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.util.GeneralException;

/**
 * Gives the instances of a mapping loaded from the rows of a result, in
 * order; the result is read forward only.
 *
 * @nojavadoc
 */
public class SQLResultObjectProvider
    implements ResultObjectProvider {

    private final ClassMapping _mapping;
    private final JDBCStoreManager _store;
    private final JDBCFetchConfiguration _fetch;
    private final Result _res;

    public SQLResultObjectProvider(ClassMapping mapping,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res) {
        _mapping = mapping;
        _store = store;
        _fetch = fetch;
        _res = res;
    }

    /**
     * The result is read forward only, so absolute and reset throw.
     */
    public boolean supportsRandomAccess() {
        return false;
    }

    public void open() {
    }

    public Object getResultObject()
        throws SQLException {
        // Loads an instance from the current row; call only after next has returned true.
        return _res.load(_mapping, _store, _fetch, null);
    }

    public boolean next()
        throws SQLException {
        return _res.next();
    }

    public boolean absolute(int pos) {
        throw new UnsupportedOperationException();
    }

    /**
     * The size is not known ahead.
     */
    public int size() {
        // Integer.MAX_VALUE means the size is unknown, not that there are that many rows.
        return Integer.MAX_VALUE;
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        _res.close();
    }

    public void handleCheckedException(Exception e) {
        // SQL exceptions become datastore exceptions that carry the dictionary's platform; any
        // other exception is wrapped as a general one.
        if (e instanceof SQLException)
            throw SQLExceptions.getDataStore((SQLException) e,
                _store.getConfiguration().getDBDictionaryInstance());
        throw new GeneralException(e.toString(), e);
    }
}
