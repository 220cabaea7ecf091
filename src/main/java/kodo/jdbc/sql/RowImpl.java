package kodo.jdbc.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.meta.JoinableMapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;
import kodo.util.Id;

/**
 * Basic {@link Row}, giving the SQL of its action with parameters.
 *
 * @nojavadoc
 */
public class RowImpl
    implements Row {

    /**
     * Value of a column set or compared to null.
     */
    private static final Object NULL = new Object();

    private final Table _table;
    private final int _action;
    private final Column[] _cols;
    /**
     * Per column index: null means never set and left out of the SQL; the NULL marker means set to
     * null.
     */
    private final Object[] _vals;
    private final int[] _types;
    /**
     * Same scheme for the conditions: null means no condition, and the NULL marker gives IS NULL.
     */
    private final Object[] _wheres;
    private final int[] _whereTypes;
    private Map _fkSets = null;
    private Map _fkWheres = null;
    private Object _failed = null;
    private boolean _dependent = false;

    public RowImpl(Table table, int action) {
        _table = table;
        _action = action;
        // Arrays follow the table's columns, so Column.getIndex() must be the column's position in
        // them.
        _cols = table.getColumns();
        _vals = new Object[_cols.length];
        _types = new int[_cols.length];
        _wheres = new Object[_cols.length];
        _whereTypes = new int[_cols.length];
    }

    public Table getTable() {
        return _table;
    }

    public int getAction() {
        return _action;
    }

    public KodoStateManager getPrimaryKey() {
        // This row has no instance.
        return null;
    }

    public Object getFailedObject() {
        return _failed;
    }

    public void setFailedObject(Object failed) {
        _failed = failed;
    }

    /**
     * Whether the row is written in foreign key order rather than with the
     * other rows of its action.
     */
    public boolean isDependent() {
        return _dependent;
    }

    public void setDependent(boolean dependent) {
        _dependent = dependent;
    }

    public void setBoolean(Column col, boolean val) {
        set(col, Boolean.valueOf(val), 0);
    }

    public void setByte(Column col, byte val) {
        set(col, new Byte(val), 1);
    }

    public void setChar(Column col, char val) {
        set(col, new Character(val), 2);
    }

    public void setDouble(Column col, double val) {
        set(col, new Double(val), 3);
    }

    public void setFloat(Column col, float val) {
        set(col, new Float(val), 4);
    }

    public void setInt(Column col, int val) {
        set(col, new Integer(val), 5);
    }

    public void setLong(Column col, long val) {
        set(col, new Long(val), 6);
    }

    public void setShort(Column col, short val) {
        set(col, new Short(val), 8);
    }

    public void setString(Column col, String val) {
        set(col, val, 9);
    }

    public void setBytes(Column col, byte[] val) {
        set(col, val, JDBCTypes.BYTES);
    }

    public void setNull(Column col) {
        set(col, null, -1);
    }

    public void setObject(Column col, Object val, int typeCode, Object arg) {
        set(col, val, typeCode);
    }

    private void set(Column col, Object val, int typeCode) {
        // A null value is stored as the marker so the column still counts as set.
        _vals[col.getIndex()] = (val == null) ? NULL : val;
        _types[col.getIndex()] = typeCode;
    }

    public void setPrimaryKey(KodoStateManager sm) {
        Column[] pks = _table.getPrimaryKey().getColumns();
        for (int i = 0; i < pks.length; i++)
            set(pks[i], new Ref(sm, pks[i]), -1);
    }

    public void setForeignKey(ForeignKey fk, KodoStateManager sm) {
        if (_fkSets == null)
            _fkSets = new HashMap();
        // A null instance is recorded too; getForeignKeySet then gives null just as for an unset
        // key.
        _fkSets.put(fk, sm);
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++)
            set(cols[i], (sm == null) ? null : new Ref(sm,
                fk.getPrimaryKeyColumn(cols[i])), -1);
        // With no related instance the constant columns are set to null too.
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            set(cols[i], (sm == null) ? null : fk.getConstant(cols[i]), -1);
    }

    /**
     * The related instance the foreign key was set to, or null.
     */
    public KodoStateManager getForeignKeySet(ForeignKey fk) {
        return (_fkSets == null) ? null : (KodoStateManager) _fkSets.get(fk);
    }

    /**
     * The related instance the foreign key was compared to, or null.
     */
    public KodoStateManager getForeignKeyWhere(ForeignKey fk) {
        return (_fkWheres == null) ? null
            : (KodoStateManager) _fkWheres.get(fk);
    }

    /**
     * Stop setting the columns of the foreign key.
     */
    public void clearForeignKey(ForeignKey fk) {
        if (_fkSets != null)
            _fkSets.remove(fk);
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++)
            _vals[cols[i].getIndex()] = null;
    }

    public void wherePrimaryKey(KodoStateManager sm) {
        Column[] pks = _table.getPrimaryKey().getColumns();
        for (int i = 0; i < pks.length; i++)
            where(pks[i], new Ref(sm, pks[i]), -1);
    }

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm) {
        if (_fkWheres == null)
            _fkWheres = new HashMap();
        _fkWheres.put(fk, sm);
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++)
            where(cols[i], (sm == null) ? null : new Ref(sm,
                fk.getPrimaryKeyColumn(cols[i])), -1);
        cols = fk.getConstantColumns();
        // Unlike setForeignKey, constants are compared even when the instance is null.
        for (int i = 0; i < cols.length; i++)
            where(cols[i], fk.getConstant(cols[i]), -1);
    }

    public void whereNull(Column col) {
        where(col, null, -1);
    }

    public void whereObject(Column col, Object val, int typeCode,
        Object arg) {
        where(col, val, typeCode);
    }

    private void where(Column col, Object val, int typeCode) {
        // A null value is stored as the marker so the column gives IS NULL.
        _wheres[col.getIndex()] = (val == null) ? NULL : val;
        _whereTypes[col.getIndex()] = typeCode;
    }

    /**
     * Copy the conditions, and the values too unless
     * <code>whereOnly</code>, into the given row of the same table.
     */
    public void copyInto(RowImpl row, boolean whereOnly) {
        for (int i = 0; i < _cols.length; i++) {
            // Markers and Refs are copied as they are, so Refs are still read only when the copy
            // is written.
            if (_wheres[i] != null)
                row.where(_cols[i], _wheres[i], _whereTypes[i]);
            if (!whereOnly && _vals[i] != null)
                row.set(_cols[i], _vals[i], _types[i]);
        }
        // Maps are copied so later changes to either row do not show in the other.
        if (_fkWheres != null)
            row._fkWheres = new HashMap(_fkWheres);
        if (!whereOnly && _fkSets != null)
            row._fkSets = new HashMap(_fkSets);
        // The failed object is copied even when only conditions are.
        row._failed = _failed;
    }

    /**
     * The SQL of this row, or an empty string if there is nothing to
     * update.
     */
    public String getSQL(DBDictionary dict) {
        return toSQL(dict, null);
    }

    /**
     * Bind the parameters of {@link #getSQL} to the statement.
     */
    public void setParameters(PreparedStatement stmnt, DBDictionary dict)
        throws SQLException {
        List params = new ArrayList();
        // The SQL is rebuilt to collect parameters, so binding matches getSQL only if the row is
        // unchanged in between.
        toSQL(dict, params);
        for (int i = 0; i < params.size(); i++) {
            Object[] param = (Object[]) params.get(i);
            dict.setTyped(stmnt, i + 1, param[0], (Column) param[1],
                ((Integer) param[2]).intValue());
        }
    }

    /**
     * Build the SQL, adding the parameters as value, column and type code
     * to the given list if any.
     */
    private String toSQL(DBDictionary dict, List params) {
        StringBuffer buf = new StringBuffer();
        String table = dict.getFullName(_table, false);
        if (_action == ACTION_INSERT) {
            StringBuffer vals = new StringBuffer();
            buf.append("INSERT INTO ").append(table).append(" (");
            for (int i = 0; i < _cols.length; i++) {
                Object val = resolve(_vals[i]);
                // Insert leaves out unset columns and auto-increment columns whose value is null,
                // so the database fills those; other null values become a literal NULL.
                if (_vals[i] == null || (val == null
                    && _cols[i].isAutoIncrement()))
                    continue;
                if (vals.length() > 0) {
                    buf.append(", ");
                    vals.append(", ");
                }
                buf.append(_cols[i].getName());
                vals.append(param(params, val, i, _types));
            }
            return buf.append(") VALUES (").append(vals).append(")").
                toString();
        }

        if (_action == ACTION_DELETE)
            buf.append("DELETE FROM ").append(table);
        else {
            buf.append("UPDATE ").append(table).append(" SET ");
            // Length after SET, used to detect an update with no assignments, which gives an empty
            // string; a delete is never empty.
            int len = buf.length();
            for (int i = 0; i < _cols.length; i++) {
                if (_vals[i] == null)
                    continue;
                if (buf.length() > len)
                    buf.append(", ");
                buf.append(_cols[i].getName()).append(" = ").append
                    (param(params, resolve(_vals[i]), i, _types));
            }
            if (buf.length() == len)
                return "";
        }

        // With no conditions the UPDATE or DELETE has no WHERE and changes every row of the table.
        String and = " WHERE ";
        for (int i = 0; i < _cols.length; i++) {
            if (_wheres[i] == null)
                continue;
            Object val = resolve(_wheres[i]);
            buf.append(and).append(_cols[i].getName());
            if (val == null)
                buf.append(" IS NULL");
            else
                buf.append(" = ").append(param(params, val, i, _whereTypes));
            and = " AND ";
        }
        return buf.toString();
    }

    private String param(List params, Object val, int col, int[] types) {
        // Null is inlined, so it adds no parameter and the markers stay in step with the list.
        if (val == null)
            return "NULL";
        if (params != null)
            params.add(new Object[]{ val, _cols[col],
                new Integer(types[col]) });
        return "?";
    }

    /**
     * The value to write for the given recorded value.
     */
    private static Object resolve(Object val) {
        if (val == NULL)
            return null;
        if (val instanceof Ref)
            return ((Ref) val).getValue();
        return val;
    }

    /**
     * A key column value of an instance, read when the row is written.
     */
    private static class Ref {

        private final KodoStateManager _sm;
        private final Column _col;

        public Ref(KodoStateManager sm, Column col) {
            _sm = sm;
            _col = col;
        }

        public Object getValue() {
            // A column taken from a joinable field reads that field's join value; otherwise the
            // key of the object id is used as a Long, or null while there is no id.
            ClassMapping mapping = (ClassMapping) _sm.getMetaData();
            JoinableMapping join = mapping.getJoinableMapping(_col);
            if (join != null)
                return join.getJoinValue(_sm.fetch(join.getFieldMapping().
                    getIndex()), _col);
            Object oid = _sm.getObjectId();
            return (oid == null) ? null : new Long(((Id) oid).getKey());
        }
    }
}
