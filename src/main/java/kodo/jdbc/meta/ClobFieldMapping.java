package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping of a string field of unlimited size (size -1, or a CLOB or
 * LONGVARCHAR JDBC type) to a large character column.
 */
public class ClobFieldMapping
    extends ColumnFieldMapping {

    public static final String TYPE = "clob";

    public ClobFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return 9;
    }

    protected int getJDBCType() {
        int type = getJDBCTypeCode();
        // An explicit JDBC type goes through the dictionary's preferred type; OTHER means none was
        // given.
        if (type != Types.OTHER)
            return getDBDictionary().getPreferredType(type);
        // With no explicit type, the dictionary picks one from the type code.
        return getDBDictionary().getJDBCType(9, true);
    }

    private boolean isClob() {
        // Only fields with type code 9 qualify, whatever the column says.
        if (getTypeCode() != 9)
            return false;
        int type = getJDBCTypeCode();
        // Size -1, or an explicit CLOB or LONGVARCHAR type, makes the field a CLOB.
        return getSize() == -1 || type == Types.CLOB
            || type == Types.LONGVARCHAR;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Checked before the superclass reads the info, so a non-CLOB field fails with this
        // mapping's message.
        if (!isClob())
            throw Mappings.invalidMapping("not-clob", this,
                ClobFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Declines quietly instead of throwing; the superclass is asked only for CLOB fields.
        return isClob() && super.map();
    }

    /**
     * Large columns are left out of distinct and nested selects and read
     * on their own.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // Distinct and nested selects get nothing here, so the field is read later by the separate
        // load.
        if (sel.isDistinct() || sel.getFromSelect() != null)
            return -1;
        return super.select(sel, sm, store, fetch, eagerMode);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A result without the column stores nothing and leaves the field for the separate load.
        if (res.contains(getColumn()))
            sm.storeString(getIndex(), (String) loadProjection(store, fetch,
                res, null));
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // A query of just this column, for the row with the instance's primary key.
        Select sel = new Select(store.getConfiguration());
        sel.select(getColumn(), getRefJoins(sel));
        wherePrimaryKey(sel, sm);
        Result res = sel.execute(store, fetch);
        try {
            // If no row is found, null is stored.
            sm.storeString(getIndex(), (res.next()) ? (String) loadProjection
                (store, fetch, res, null) : null);
        } finally {
            // Closed even when reading fails.
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.getObject(getColumn(), 9, null, joins);
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        // checkNull may return DO_NOT_SET, which leaves the column out of the row.
        Object val = checkNull(row, sm.fetchString(getIndex()));
        if (val != DO_NOT_SET)
            row.setObject(getColumn(), val, 9, null);
    }
}
