package kodo.jdbc.runtime;

import com.belridex.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.JDOException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowImpl;
import kodo.jdbc.sql.SQLExceptions;
import kodo.runtime.KodoStateManager;
import kodo.util.OptimisticVerificationException;

/**
 * Writes rows with prepared statements, batching rows of the same SQL
 * when asked to. Errors are collected rather than thrown.
 *
 * @nojd
 */
public class PreparedStatementManager {

    private final JDBCStoreManager _store;
    private final DBDictionary _dict;
    private final Connection _conn;
    private final boolean _batch;
    private final Log _log;
    private Collection _exceps = null;
    private String _batchSQL = null;
    private PreparedStatement _batchStmnt = null;
    private final List _batchRows = new ArrayList();

    public PreparedStatementManager(JDBCStoreManager store, DBDictionary dict,
        Connection conn, boolean batch) {
        _store = store;
        _dict = dict;
        _conn = conn;
        _batch = batch;
        _log = store.getConfiguration().getLog(JDBCConfiguration.LOG_SQL);
    }

    /**
     * Write the row, or add it to the current batch.
     */
    public void flush(RowImpl row) {
        String sql = row.getSQL(_dict);
        // Empty SQL means the row has nothing to write.
        if (sql.length() == 0)
            return;
        // Inserts into tables with auto-increment columns are never batched, because the generated
        // values must be read right after each insert runs.
        boolean autoInc = row.getAction() == Row.ACTION_INSERT
            && row.getPrimaryKey() != null
            && row.getTable().getAutoIncrementColumns().length > 0;
        try {
            if (_batch && !autoInc) {
                // A new batch starts when the SQL changes or the batch reaches batchLimit. A limit
                // of zero or less means no limit.
                if (!sql.equals(_batchSQL) || (_dict.batchLimit > 0
                    && _batchRows.size() >= _dict.batchLimit))
                    flushBatch();
                if (_batchStmnt == null) {
                    _batchStmnt = prepare(sql);
                    _batchSQL = sql;
                }
                row.setParameters(_batchStmnt, _dict);
                _batchStmnt.addBatch();
                _batchRows.add(row);
                return;
            }

            // Rows already batched are written first, so rows reach the database in the order they
            // were flushed.
            flushBatch();
            PreparedStatement stmnt = prepare(sql);
            try {
                row.setParameters(stmnt, _dict);
                check(row, stmnt.executeUpdate());
            } finally {
                stmnt.close();
            }
            // Runs only after executeUpdate succeeded and the statement is closed, so the
            // generated values exist.
            if (autoInc)
                setAutoIncrementValues(row);
        } catch (SQLException se) {
            addException(SQLExceptions.getDataStore(se, _dict));
        } catch (JDOException je) {
            addException(je);
        }
    }

    /**
     * Write the current batch, if any.
     */
    public void flush() {
        try {
            flushBatch();
        } catch (SQLException se) {
            addException(SQLExceptions.getDataStore(se, _dict));
        }
    }

    /**
     * The exceptions met, or null.
     */
    public Collection getExceptions() {
        return _exceps;
    }

    private void flushBatch()
        throws SQLException {
        if (_batchStmnt == null)
            return;
        try {
            int[] counts = _batchStmnt.executeBatch();
            // Counts pair with _batchRows by position. Rows reported as SUCCESS_NO_INFO cannot be
            // checked.
            for (int i = 0; i < counts.length; i++)
                if (counts[i] != Statement.SUCCESS_NO_INFO)
                    check((RowImpl) _batchRows.get(i), counts[i]);
        } finally {
            // Batch state is reset even when executeBatch throws, so the next row starts a fresh
            // batch.
            _batchStmnt.close();
            _batchStmnt = null;
            _batchSQL = null;
            _batchRows.clear();
        }
    }

    private PreparedStatement prepare(String sql)
        throws SQLException {
        if (_log.isTraceEnabled())
            _log.trace(sql);
        return _conn.prepareStatement(sql);
    }

    /**
     * A row that changed nothing fails the optimistic check of its object.
     */
    private void check(RowImpl row, int count) {
        // A zero count is an error only for rows that carry a failed object.
        if (count == 0 && row.getFailedObject() != null)
            addException(new OptimisticVerificationException
                (row.getFailedObject()));
    }

    /**
     * Give the instance of an inserted row the values the database made
     * for its auto-increment columns.
     */
    private void setAutoIncrementValues(RowImpl row)
        throws SQLException {
        KodoStateManager sm = row.getPrimaryKey();
        Column[] cols = row.getTable().getAutoIncrementColumns();
        for (int i = 0; i < cols.length; i++)
            ((ClassMapping) sm.getMetaData()).setAutoIncrementValue(sm,
                _store, cols[i], _conn);
    }

    private void addException(Exception e) {
        // Created lazily, so getExceptions returns null when nothing failed.
        if (_exceps == null)
            _exceps = new LinkedList();
        _exceps.add(e);
    }
}
