package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.DBDictionary;

/**
 * <p>Sequence factory keeping the next value in a database table, with one
 * row for all classes. Values are taken from the table in blocks of
 * <code>Increment</code>; the table is created when first needed.</p>
 *
 * @nojavadoc
 */
public class DBSequenceFactory
    implements SequenceFactory, Configurable {

    private JDBCConfiguration _conf = null;
    private String _tableName = "JDO_SEQUENCE";
    private String _pkColumnName = "ID";
    private String _seqColumnName = "SEQUENCE_VALUE";
    private int _increment = 50;
    /**
     * Maps a row key to {next, end}. Values from next up to end - 1 are held in memory. Both start
     * at zero, so the first call allocates.
     */
    private final Map _ranges = new HashMap();
    private Table _table = null;

    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String name) {
        _tableName = name;
    }

    public String getPrimaryKeyColumn() {
        return _pkColumnName;
    }

    public void setPrimaryKeyColumn(String name) {
        _pkColumnName = name;
    }

    public String getSequenceColumn() {
        return _seqColumnName;
    }

    public void setSequenceColumn(String name) {
        _seqColumnName = name;
    }

    /**
     * How many values are taken from the table at once.
     */
    public int getIncrement() {
        return _increment;
    }

    public void setIncrement(int increment) {
        _increment = increment;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * Add the sequence table to the group.
     */
    public void addSchema(ClassMapping mapping, SchemaGroup group) {
        String schemaName = Schemas.getNewTableSchema(_conf.getSchemasList());
        Schema schema = group.getSchema(schemaName);
        if (schema == null)
            schema = group.addSchema(schemaName);
        Table table = schema.getTable(_tableName);
        if (table == null)
            table = schema.addTable(_tableName);
        Column pk = column(table, _pkColumnName);
        pk.setType(Types.VARCHAR);
        pk.setNotNull(true);
        column(table, _seqColumnName).setType(Types.BIGINT);
        if (table.getPrimaryKey() == null)
            table.addPrimaryKey().addColumn(pk);
        _table = table;
    }

    private static Column column(Table table, String name) {
        Column col = table.getColumn(name);
        return (col == null) ? table.addColumn(name) : col;
    }

    /**
     * The key of the table row holding the sequence of the mapping.
     */
    protected String getKey(ClassMapping mapping) {
        return "DEFAULT";
    }

    public synchronized long getNext(ClassMapping mapping, DataSource ds)
        throws SQLException {
        long[] range = range(mapping);
        // The range is used up when next reaches end. allocate fills this same array in place, so
        // range stays current.
        if (range[0] >= range[1])
            allocate(mapping, ds, _increment);
        // Returns the value, then advances. For example, a range from 1 to 51 hands out 1 through
        // 50 before the next allocate.
        return range[0]++;
    }

    /**
     * Take at least the given number of values from the table now.
     */
    public synchronized boolean ensureCapacity(int count, ClassMapping mapping,
        DataSource ds)
        throws SQLException {
        long[] range = range(mapping);
        // Allocating drops the unused rest of the current range.
        if (range[1] - range[0] < count)
            allocate(mapping, ds, Math.max(count, _increment));
        return true;
    }

    private long[] range(ClassMapping mapping) {
        long[] range = (long[]) _ranges.get(getKey(mapping));
        if (range == null) {
            range = new long[2];
            _ranges.put(getKey(mapping), range);
        }
        return range;
    }

    /**
     * Move the value in the table on by the given amount, creating the
     * table and row as needed, and keep the values passed over.
     */
    private void allocate(ClassMapping mapping, DataSource ds, int amount)
        throws SQLException {
        // Builds the table in a throwaway group when addSchema was never called, so that _table is
        // set.
        if (_table == null)
            addSchema(mapping, new SchemaGroup());
        DBDictionary dict = _conf.getDBDictionaryInstance();
        String table = dict.getFullName(_table, false);
        String key = getKey(mapping);
        Connection conn = ds.getConnection();
        try {
            // With auto-commit, each statement on the sequence row commits on its own.
            if (!conn.getAutoCommit())
                conn.setAutoCommit(true);
            Long cur;
            try {
                cur = current(conn, table, key);
            } catch (SQLException se) {
                SchemaTool tool = new SchemaTool(_conf);
                tool.setIgnoreErrors(true);
                tool.createTable(_table);
                cur = current(conn, table, key);
            }
            while (true) {
                // With no row for the key yet, the sequence starts at 1.
                if (cur == null) {
                    update(conn, "INSERT INTO " + table + " (" + _pkColumnName
                        + ", " + _seqColumnName + ") VALUES (?, ?)",
                        key, new Long(1), null);
                    cur = new Long(1);
                }
                long next = cur.longValue() + amount;
                // The update succeeds only while the stored value is still cur. If another writer
                // moved it first, the count is 0, and the value is re-read and the update retried.
                if (update(conn, "UPDATE " + table + " SET " + _seqColumnName
                    + " = ? WHERE " + _pkColumnName + " = ? AND "
                    + _seqColumnName + " = ?", new Long(next), key, cur) == 1) {
                    long[] range = range(mapping);
                    // For example, cur 1 and amount 50 give the range from 1 to 51, and the table
                    // now holds 51.
                    range[0] = cur.longValue();
                    range[1] = next;
                    return;
                }
                cur = current(conn, table, key);
            }
        } finally {
            conn.close();
        }
    }

    private Long current(Connection conn, String table, String key)
        throws SQLException {
        PreparedStatement stmnt = conn.prepareStatement("SELECT "
            + _seqColumnName + " FROM " + table + " WHERE " + _pkColumnName
            + " = ?");
        try {
            stmnt.setString(1, key);
            ResultSet rs = stmnt.executeQuery();
            return (rs.next()) ? new Long(rs.getLong(1)) : null;
        } finally {
            stmnt.close();
        }
    }

    private static int update(Connection conn, String sql, Object p1,
        Object p2, Object p3)
        throws SQLException {
        PreparedStatement stmnt = conn.prepareStatement(sql);
        try {
            stmnt.setObject(1, p1);
            stmnt.setObject(2, p2);
            // A null third parameter means the SQL has only two placeholders.
            if (p3 != null)
                stmnt.setObject(3, p3);
            return stmnt.executeUpdate();
        } finally {
            stmnt.close();
        }
    }
}
