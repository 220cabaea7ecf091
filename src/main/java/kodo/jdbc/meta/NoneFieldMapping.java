/*
 * No-op field mapping: the field has no table or columns, writes nothing on insert, update or
 * delete, selects nothing and loads nothing. Mapping info is first read by the superclass and then
 * rejected unless map() accepts the field. Projection loads and null tests throw an internal
 * error, because the field has no column to read or compare.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Simple no-op field Mapping.
 *
 */
public class NoneFieldMapping
    extends AbstractFieldMapping {

    public static final String TYPE = "none";

    public NoneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);

        // Checked after the superclass has processed the info, so a field this mapping cannot take
        // surfaces as MappingInfoNotFoundException.
        if (!map())
            throw new MappingInfoNotFoundException();
    }

    /**
     * For example, a field with management mode 3 in an ordinary class gives false, but the same
     * field in a NoneClassMapping gives true.
     */
    public boolean map() {
        // always valid in a none class; otherwise depends on the field's
        // management mode
        return getOwnerMapping() instanceof NoneClassMapping
            || getManagement() != 3;
    }

    public Table getTable() {
        return null;
    }

    public void refSchemaComponents() {
    }

    public void insert(KodoStateManager sm, RowManager rm) 
        throws SQLException {
    }
    
    public void update (KodoStateManager sm, RowManager rm)
        throws SQLException {
    }
    
    public void delete (KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    /**
     * A constant empty array rather than null, so callers looping over the columns simply find
     * none.
     */
    public Column[] getColumns() {
        return Schemas.EMPTY_COLUMNS;
    }
    
    /**
     * Returns -1 without adding anything to the select, and both load methods below leave the
     * state manager unchanged.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Without a column there is nothing to project, so any call here is treated as an internal
        // error, as is the key projection below.
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw new FatalInternalException();
    }

    /**
     * A null test cannot be written to SQL without a column, so both appendIsNull and
     * appendIsNotNull throw instead of touching the buffer.
     */
    public void appendIsNull(SQLBuffer sql, Select sel, Joins joins) {
        throw new FatalInternalException();
    }

    public void appendIsNotNull(SQLBuffer sql, Select sel, Joins joins) {
        throw new FatalInternalException();
    }
}
