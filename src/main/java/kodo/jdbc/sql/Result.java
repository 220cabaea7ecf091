package kodo.jdbc.sql;

import java.sql.SQLException;
import java.util.Date;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;

/**
 * Rows of a select. Values are found by {@link Column} (under the given
 * joins, or the joins of the object being loaded) or by the id they were
 * selected with.
 *
 * @nojavadoc
 */
public interface Result {

    /**
     * Joins starting from the object being loaded, to find its values.
     */
    public Joins newJoins();

    /**
     * Move to the next row, returning false after the last.
     */
    public boolean next()
        throws SQLException;

    /**
     * Make the next call to {@link #next} stay on the current row.
     */
    public void pushBack()
        throws SQLException;

    /**
     * Free the result set, its statement and connection.
     */
    public void close();

    /**
     * Whether the given column or id was selected.
     */
    public boolean contains(Object obj)
        throws SQLException;

    /**
     * Whether the last value read was SQL null.
     */
    public boolean wasNull()
        throws SQLException;

    /**
     * Load the instance of the mapping whose values are in the current row
     * under the given joins, or return null if its key is null.
     */
    public Object load(ClassMapping mapping, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Joins joins)
        throws SQLException;

    /**
     * Data cached by a mapping while reading this result.
     */
    public Object getProcessed(Object key);

    /**
     * A value stored here is what getProcessed returns for the same key while this result is read.
     */
    public void putProcessed(Object key, Object val);

    /**
     * obj is a column or an id that was selected. After the primitive getters, wasNull tells SQL
     * null apart from zero or false.
     */
    public boolean getBoolean(Object obj)
        throws SQLException;

    public byte getByte(Object obj)
        throws SQLException;

    public char getChar(Object obj)
        throws SQLException;

    public double getDouble(Object obj)
        throws SQLException;

    public float getFloat(Object obj)
        throws SQLException;

    public int getInt(Object obj)
        throws SQLException;

    /**
     * The column is looked up under the given joins instead of those of the object being loaded.
     */
    public int getInt(Column col, Joins joins)
        throws SQLException;

    public long getLong(Object obj)
        throws SQLException;

    public long getLong(Column col, Joins joins)
        throws SQLException;

    public short getShort(Object obj)
        throws SQLException;

    public String getString(Object obj)
        throws SQLException;

    public String getString(Column col, Joins joins)
        throws SQLException;

    public Date getDate(Object obj)
        throws SQLException;

    public byte[] getBytes(Object obj)
        throws SQLException;

    public byte[] getBytes(Column col, Joins joins)
        throws SQLException;

    /**
     * The value as the driver gives it; <code>arg</code> may be a type map.
     */
    public Object getObject(Object obj, Object arg)
        throws SQLException;

    /**
     * As getObject(Object, Object), with the column found under the given joins.
     */
    public Object getObject(Column col, Object arg, Joins joins)
        throws SQLException;

    /**
     * The value read as a field of the given type code.
     */
    public Object getObject(Object obj, int typeCode, Object arg)
        throws SQLException;

    /**
     * As getObject(Object, int, Object), with the column found under the given joins.
     */
    public Object getObject(Column col, int typeCode, Object arg,
        Joins joins)
        throws SQLException;
}
