package kodo.jdbc.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;

import serp.util.Localizer;

/**
 * {@link Result} over a JDBC result set, finding columns by name. Closing
 * it closes the result set, the statement and the connection.
 *
 * @nojavadoc
 */
public class ResultSetResult
    implements Result {

    private static final Localizer _loc = Localizer.forPackage
        (ResultSetResult.class);

    private final Connection _conn;
    private final Statement _stmnt;
    private final ResultSet _rs;
    private final DBDictionary _dict;
    /**
     * The empty path stands for the select's own tables; setContext(null) goes back to it.
     */
    private PathJoins _context = new PathJoins("");
    /**
     * When set, the next call to next() reports the current row again instead of moving the result
     * set.
     */
    private boolean _pushedBack = false;
    private boolean _wasNull = false;
    /**
     * Made on the first putProcessed, so getProcessed gives null until something is put.
     */
    private Map _processed = null;
    /**
     * Column name to 1-based index, keyed in upper case and built from the metadata on the first
     * lookup.
     */
    private Map _names = null;

    public ResultSetResult(Connection conn, Statement stmnt, ResultSet rs,
        DBDictionary dict) {
        _conn = conn;
        _stmnt = stmnt;
        _rs = rs;
        _dict = dict;
    }

    public ResultSet getResultSet() {
        return _rs;
    }

    /**
     * Make columns read without joins come from the tables of the given
     * joins (null for the select's own tables), returning the joins used
     * before.
     */
    public Joins setContext(Joins joins) {
        Joins prev = _context;
        // Joins passed here must be PathJoins, or the cast throws ClassCastException.
        _context = (joins == null) ? new PathJoins("") : (PathJoins) joins;
        return prev;
    }

    public Joins newJoins() {
        return new PathJoins(_context.getPath());
    }

    public boolean next()
        throws SQLException {
        // A pushed-back row is replayed only once, however many times pushBack was called.
        if (_pushedBack) {
            _pushedBack = false;
            return true;
        }
        return nextRow();
    }

    /**
     * Move the result set to its next row.
     */
    protected boolean nextRow()
        throws SQLException {
        return _rs.next();
    }

    public void pushBack() {
        _pushedBack = true;
    }

    public void close() {
        // Each close has its own try, so a failure closing the result set still closes the
        // statement and the connection; errors are ignored.
        try {
            _rs.close();
        } catch (SQLException se) {
        }
        try {
            if (_stmnt != null)
                _stmnt.close();
        } catch (SQLException se) {
        }
        try {
            if (_conn != null)
                _conn.close();
        } catch (SQLException se) {
        }
    }

    public boolean contains(Object obj)
        throws SQLException {
        // Only a Column whose name is in the result counts; any other object is never found.
        return findIndex(obj, null) > 0;
    }

    public boolean wasNull() {
        return _wasNull;
    }

    public Object load(ClassMapping mapping, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Joins joins)
        throws SQLException {
        return store.load(mapping, fetch, this, joins);
    }

    public Object getProcessed(Object key) {
        return (_processed == null) ? null : _processed.get(key);
    }

    public void putProcessed(Object key, Object val) {
        if (_processed == null)
            _processed = new HashMap();
        _processed.put(key, val);
    }

    /**
     * The 1-based index of the given column (under the joins, or the
     * context joins if null) or id in the result, or 0 if it is not there.
     * This implementation finds columns by name.
     */
    protected int findIndex(Object obj, Joins joins)
        throws SQLException {
        // Non-Column objects get 0, so index() throws for them.
        if (!(obj instanceof Column))
            return 0;
        if (_names == null) {
            _names = new HashMap();
            ResultSetMetaData meta = _rs.getMetaData();
            // Counting down means the lowest index wins on duplicate names: with ID at 1 and 4, ID
            // maps to 1.
            for (int i = meta.getColumnCount(); i > 0; i--)
                _names.put(meta.getColumnName(i).toUpperCase(),
                    new Integer(i));
        }
        // Lookup ignores the joins and matches names without regard to case.
        Integer idx = (Integer) _names.get(((Column) obj).getName().
            toUpperCase());
        return (idx == null) ? 0 : idx.intValue();
    }

    /**
     * The path of the tables whose columns are read with the given joins.
     */
    protected String getPath(Joins joins) {
        return ((PathJoins) ((joins == null) ? _context : joins)).getPath();
    }

    private int index(Object obj, Joins joins)
        throws SQLException {
        int idx = findIndex(obj, joins);
        // 0 means not selected, so reading such a column throws instead of reading a wrong index.
        if (idx == 0)
            throw new SQLException(_loc.get("not-selected", obj));
        return idx;
    }

    public boolean getBoolean(Object obj)
        throws SQLException {
        boolean val = _dict.getBoolean(_rs, index(obj, null));
        // wasNull refers to the last column read, so it must be taken right after the read and
        // before any other.
        _wasNull = _rs.wasNull();
        return val;
    }

    public byte getByte(Object obj)
        throws SQLException {
        byte val = _dict.getByte(_rs, index(obj, null));
        _wasNull = _rs.wasNull();
        return val;
    }

    public char getChar(Object obj)
        throws SQLException {
        char val = _dict.getChar(_rs, index(obj, null));
        _wasNull = _rs.wasNull();
        return val;
    }

    public double getDouble(Object obj)
        throws SQLException {
        double val = _dict.getDouble(_rs, index(obj, null));
        _wasNull = _rs.wasNull();
        return val;
    }

    public float getFloat(Object obj)
        throws SQLException {
        float val = _dict.getFloat(_rs, index(obj, null));
        _wasNull = _rs.wasNull();
        return val;
    }

    public int getInt(Object obj)
        throws SQLException {
        return getInt(obj, null);
    }

    public int getInt(Column col, Joins joins)
        throws SQLException {
        return getInt((Object) col, joins);
    }

    private int getInt(Object obj, Joins joins)
        throws SQLException {
        int val = _dict.getInt(_rs, index(obj, joins));
        _wasNull = _rs.wasNull();
        return val;
    }

    public long getLong(Object obj)
        throws SQLException {
        return getLong(obj, null);
    }

    public long getLong(Column col, Joins joins)
        throws SQLException {
        return getLong((Object) col, joins);
    }

    private long getLong(Object obj, Joins joins)
        throws SQLException {
        long val = _dict.getLong(_rs, index(obj, joins));
        _wasNull = _rs.wasNull();
        return val;
    }

    public short getShort(Object obj)
        throws SQLException {
        short val = _dict.getShort(_rs, index(obj, null));
        _wasNull = _rs.wasNull();
        return val;
    }

    public String getString(Object obj)
        throws SQLException {
        // 9 is the code RowImpl.setString records.
        return (String) getObject(obj, 9, null, null);
    }

    public String getString(Column col, Joins joins)
        throws SQLException {
        return (String) getObject(col, 9, null, joins);
    }

    public Date getDate(Object obj)
        throws SQLException {
        return (Date) getObject(obj, 14, null, null);
    }

    public byte[] getBytes(Object obj)
        throws SQLException {
        return (byte[]) getObject(obj, JDBCTypes.BYTES, null, null);
    }

    public byte[] getBytes(Column col, Joins joins)
        throws SQLException {
        return (byte[]) getObject(col, JDBCTypes.BYTES, null, joins);
    }

    public Object getObject(Object obj, Object arg)
        throws SQLException {
        return getObject(obj, -1, arg, null);
    }

    public Object getObject(Column col, Object arg, Joins joins)
        throws SQLException {
        return getObject(col, -1, arg, joins);
    }

    public Object getObject(Object obj, int typeCode, Object arg)
        throws SQLException {
        return getObject(obj, typeCode, arg, null);
    }

    public Object getObject(Column col, int typeCode, Object arg,
        Joins joins)
        throws SQLException {
        return getObject((Object) col, typeCode, arg, joins);
    }

    /**
     * Read a value by field type code; 1004 reads bytes, and codes the
     * dictionary does not know read the driver's object, with the type map
     * given as <code>arg</code> if any.
     */
    private Object getObject(Object obj, int typeCode, Object arg,
        Joins joins)
        throws SQLException {
        int idx = index(obj, joins);
        Object val;
        // Bytes win over a type map; otherwise a map argument wins over the type code, and -1
        // reads the driver's own object.
        if (typeCode == JDBCTypes.BYTES)
            val = _dict.getBytes(_rs, idx);
        else if (arg instanceof Map)
            val = _rs.getObject(idx, (Map) arg);
        else if (typeCode == -1)
            val = _rs.getObject(idx);
        else
            val = _dict.getTyped(_rs, idx, typeCode);
        _wasNull = _rs.wasNull();
        // SQL NULL always gives null, whatever default the dictionary returned.
        return (_wasNull) ? null : val;
    }
}
