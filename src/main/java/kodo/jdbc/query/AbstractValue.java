package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Base of the values that compute a single SQL expression; selected as an
 * expression and read back by its id.
 */
abstract class AbstractValue
    implements JDBCValue {

    private ClassMetaData _meta = null;

    public ClassMetaData getMetaData () {
        return _meta;
    }

    public void setMetaData (ClassMetaData meta) {
        _meta = meta;
    }

    public boolean isVariable () {
        return false;
    }

    public void castTo (Class type) {
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        boolean crit) {
    }

    public void calculateValue (KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
    }

    public int length () {
        // One SQL expression, so only index 0 is ever appended.
        return 1;
    }

    /**
     * A single value is never an empty collection.
     */
    public void appendIsEmpty (SQLBuffer buf, KodoPersistenceManager kpm) {
        // Always false: a single value is never an empty collection.
        buf.append ("1 <> 1");
    }

    public void appendIsNull (SQLBuffer buf, KodoPersistenceManager kpm) {
        // Index 0 is the only column of a single value.
        appendTo (buf, 0, kpm);
        buf.append (" IS NULL");
    }

    public void appendIsNotNull (SQLBuffer buf, KodoPersistenceManager kpm) {
        appendTo (buf, 0, kpm);
        buf.append (" IS NOT NULL");
    }

    public void clearParameters () {
    }

    /**
     * No joins by default; values that need joins override this.
     */
    public Joins getJoins () {
        return null;
    }

    public Object getDataStoreValue (Object val, KodoPersistenceManager kpm) {
        return val;
    }

    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        // The expression is written with the dictionary of this store's configuration.
        SQLBuffer buf = new SQLBuffer (store.getConfiguration ().
            getDBDictionaryInstance ());
        appendTo (buf, 0, store.getPersistenceManager ());
        // Selected under this object as its id, which load uses to read the column back.
        sel.select (buf, this, sel.outer (getJoins ()));
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Same id as in select, so select must have run on this result's query.
        return res.getObject (this, null);
    }

    public boolean hasVariable (Variable var) {
        return false;
    }
}
