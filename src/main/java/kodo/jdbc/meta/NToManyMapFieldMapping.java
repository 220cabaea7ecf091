package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * A {@link FieldMapping} for a Map with primitive or String keys and
 * persistent values.
 *
 */
public class NToManyMapFieldMapping
    extends ColumnToManyMapFieldMapping {

    public static final String TYPE = "n-many-map";

    public NToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Map keys must be value types; anything else is rejected before the superclass reads its
     * info.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // check for mandatory properties
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-nmany-map", this,
                NToManyMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Same key check as fromMappingInfo, but map() reports false instead of throwing.
        if (!Mappings.isValue(getKeyTypeCode()))
            return false;

        return super.map();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Keys are read by their own type code from the key column.
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null, joins);
    }
}
