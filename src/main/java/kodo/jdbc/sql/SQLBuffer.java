package kodo.jdbc.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;

/**
 * <p>SQL text with the values of its parameter markers. Values are bound
 * through the dictionary when a statement is prepared.</p>
 *
 * @nojavadoc
 */
public class SQLBuffer {

    private final DBDictionary _dict;
    private final StringBuffer _sql = new StringBuffer();
    /**
     * Parallel to _cols: each marker adds one value and its column, null when the column is
     * unknown.
     */
    private final List _params = new ArrayList();
    private final List _cols = new ArrayList();

    public SQLBuffer(DBDictionary dict) {
        _dict = dict;
    }

    public boolean isEmpty() {
        return _sql.length() == 0;
    }

    public SQLBuffer append(String sql) {
        _sql.append(sql);
        return this;
    }

    /**
     * Append the SQL and parameters of the given buffer.
     */
    public SQLBuffer append(SQLBuffer buf) {
        _sql.append(buf._sql);
        // Parameters are appended in order, so they stay aligned with the appended markers.
        _params.addAll(buf._params);
        _cols.addAll(buf._cols);
        return this;
    }

    /**
     * Append the table name as used in SQL.
     */
    public SQLBuffer append(Table table) {
        return append(_dict.getFullName(table, false));
    }

    public SQLBuffer append(Column col) {
        return append(col.getName());
    }

    /**
     * Append a parameter marker for the value, or NULL for null.
     */
    public SQLBuffer appendValue(Object val) {
        return appendValue(val, null);
    }

    /**
     * Append a parameter marker for a value of the given column, or NULL
     * for null.
     */
    public SQLBuffer appendValue(Object val, Column col) {
        // Null is inlined, not bound, so it adds no parameter.
        if (val == null)
            return append("NULL");
        _params.add(val);
        _cols.add(col);
        return append("?");
    }

    /**
     * Append a comparison of the column with the value; equality with null
     * becomes IS NULL.
     */
    public SQLBuffer appendClause(Column col, String op, Object val) {
        append(col);
        // Only an operator that trims to "=" becomes IS NULL; any other gives a NULL operand, for
        // example "col <> NULL".
        if (val == null && "=".equals(op.trim()))
            return append(" IS NULL");
        return append(op).appendValue(val, col);
    }

    /**
     * As {@link #appendClause(Column, String, Object)}, with the column
     * named by its alias in the given select.
     */
    public SQLBuffer appendClause(Column col, String op, Object val,
        Select sel, Joins joins) {
        append(sel.getColumnAlias(col, joins));
        if (val == null && "=".equals(op.trim()))
            return append(" IS NULL");
        return append(op).appendValue(val, col);
    }

    public String getSQL() {
        return _sql.toString();
    }

    /**
     * The parameter values in marker order.
     */
    public List getParameters() {
        // A read-only view that also shows later appends.
        return Collections.unmodifiableList(_params);
    }

    public PreparedStatement prepareStatement(Connection conn)
        throws SQLException {
        return prepareStatement(conn, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(Connection conn, int rsType,
        int rsConcur)
        throws SQLException {
        return bind(conn.prepareStatement(getSQL(), rsType, rsConcur), null);
    }

    /**
     * Prepare a statement using the fetch configuration's result set type
     * and fetch settings where the given type or concurrency is -1.
     */
    public PreparedStatement prepareStatement(Connection conn,
        JDBCFetchConfiguration fetch, int rsType, int rsConcur)
        throws SQLException {
        rsType = resultSetType(fetch, rsType);
        // -1 means read-only concurrency.
        rsConcur = (rsConcur == -1) ? ResultSet.CONCUR_READ_ONLY : rsConcur;
        return bind(conn.prepareStatement(getSQL(), rsType, rsConcur), fetch);
    }

    public CallableStatement prepareCall(Connection conn)
        throws SQLException {
        return prepareCall(conn, null, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(Connection conn,
        JDBCFetchConfiguration fetch, int rsType, int rsConcur)
        throws SQLException {
        rsType = resultSetType(fetch, rsType);
        rsConcur = (rsConcur == -1) ? ResultSet.CONCUR_READ_ONLY : rsConcur;
        // bind returns the statement it was given, so the cast holds.
        return (CallableStatement) bind(conn.prepareCall(getSQL(), rsType,
            rsConcur), fetch);
    }

    private static int resultSetType(JDBCFetchConfiguration fetch,
        int rsType) {
        // -1 takes the fetch configuration's type, or forward-only when there is none.
        if (rsType != -1)
            return rsType;
        return (fetch == null) ? ResultSet.TYPE_FORWARD_ONLY
            : fetch.getResultSetType();
    }

    private PreparedStatement bind(PreparedStatement stmnt,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        try {
            // Only a positive batch size is passed to the driver; otherwise the driver's default
            // stays.
            if (fetch != null && fetch.getFetchBatchSize() > 0)
                stmnt.setFetchSize(fetch.getFetchBatchSize());
            // The fetch direction is set only on scrollable statements; forward-only ones keep the
            // default.
            if (fetch != null
                && stmnt.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY)
                stmnt.setFetchDirection(fetch.getFetchDirection());
            setParameters(stmnt);
            return stmnt;
        } catch (SQLException se) {
            // Closed here because the caller never gets the statement when binding fails.
            stmnt.close();
            throw se;
        }
    }

    /**
     * Bind the parameter values to the given statement.
     */
    public void setParameters(PreparedStatement stmnt)
        throws SQLException {
        for (int i = 0; i < _params.size(); i++)
            _dict.setUnknown(stmnt, i + 1, _params.get(i),
                (Column) _cols.get(i));
    }

    public String toString() {
        return getSQL();
    }
}
