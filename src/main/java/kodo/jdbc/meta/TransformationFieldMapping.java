/*
 * Maps a field whose in-memory value differs from what its single column holds. Subclasses supply
 * getJavaValue to turn a column value into the field value. Every write, previous-value where
 * condition and join value first passes the field value through getDataStoreValue and binds it
 * with getDataStoreTypeCode. Loads, projections and joined reads go the other way, reading with
 * that type code and handing the result to getJavaValue.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Field mapping that transforms in-memory values to data store
 * forms and back. 
 */
public abstract class TransformationFieldMapping
    extends ColumnFieldMapping
    implements JoinableMapping, VersionableFieldMapping {

    public TransformationFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    protected abstract Object getJavaValue(Object dataStoreValue);

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        // The stored form goes through checkNull first; when it returns DO_NOT_SET, the column is
        // left out of the row entirely.
        Object val = getDataStoreValue(sm.fetch(getIndex()));
        val = checkNull(row, val);
        if (val != DO_NOT_SET)
            row.setObject(getColumn(), val, getDataStoreTypeCode(), null);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A result that did not select this column leaves the field untouched instead of storing
        // null.
        if (!res.contains(getColumn()))
            return;
        sm.store(getIndex(), loadProjection(store, fetch, res, null));
    }

    public Object loadProjection(JDBCStoreManager store, JDBCFetchConfiguration fetch,
        Result res, Joins joins)
        throws SQLException {
        Object val = res.getObject(getColumn(), getDataStoreTypeCode(), null, joins);
        val = getJavaValue(val);
        return val;
    }

    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
        throws SQLException {
        Row row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
        super.whereRefForeignKey(sm, row);
			
        // The previous value is compared in its stored form, so it must be converted the same way
        // update converts the current value.
        prevValue = getDataStoreValue(prevValue);
        row.whereObject(getColumn(), prevValue, getDataStoreTypeCode(), null);
    }
        
    public FieldMapping getFieldMapping() {
        return this;
    }
        
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk,
        Joins joins)
        throws SQLException {
        Column col = cols[0];
        // With a foreign key, the read moves to fk.getColumn(col) instead of the first given
        // column.
        if (fk != null)
            col = fk.getColumn(col);

        Object val = res.getObject(col, getDataStoreTypeCode(), null, joins);
        return getJavaValue(val);
    }

    public Object getJoinValue(Object fieldVal, Column col) {
        return getDataStoreValue(fieldVal);
    }

    public int getJoinTypeCode(Column col) {
        return getDataStoreTypeCode();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col, long val) {
        // The generated key reaches getJavaValue boxed as a Long, so subclasses must accept a Long
        // as a stored value here.
        sm.store(getIndex(), getJavaValue(new Long(val)));
    }
}
