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
        if (!isKeyValue())
            throw Mappings.invalidMapping("not-nmany-map", this,
                NToManyMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Same key check as fromMappingInfo, but map() reports false instead of throwing.
        if (!isKeyValue())
            return false;

        return super.map();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Keys are read by their data store type code from the key column.
        Object key = res.getObject(getKeyColumn(), getKeyDataStoreTypeCode(),
            null, joins);
        return (key == null || !getKeyType().isEnum()) ? key
            : Enum.valueOf(getKeyType(), (String) key);
    }

    /**
     * Whether the keys are simple values or Java 5 enums, stored by name.
     */
    private boolean isKeyValue() {
        return Mappings.isValue(getKeyTypeCode())
            || (getKeyType() != null && getKeyType().isEnum());
    }

    protected int getKeyDataStoreTypeCode() {
        return (getKeyType().isEnum()) ? 9 : getKeyTypeCode();
    }

    public Object getKeyDataStoreValue(Object val) {
        return (val instanceof Enum) ? ((Enum) val).name() : val;
    }
}
