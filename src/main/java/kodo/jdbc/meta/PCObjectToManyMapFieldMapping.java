package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping of a map with persistent object keys without tables of their
 * own, stored as id strings, and persistent values joined by a foreign
 * key.
 */
public class PCObjectToManyMapFieldMapping
    extends ColumnToManyMapFieldMapping {

    public static final String TYPE = "pc-many-map";

    public PCObjectToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    protected int getKeyDataStoreTypeCode() {
        return 9;
    }

    public Object getKeyDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    /**
     * Only the key qualifies; the values must not, since they are joined by a foreign key rather
     * than stored as strings.
     */
    private boolean isPCObjectKey() {
        return isPCObjectRelation(getKeyTypeMapping(), getKeyTypeCode())
            && !isPCObjectRelation(getElementTypeMapping(),
            getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Checked before the superclass reads the mapping data, so other map types fail here with
        // their own message.
        if (!isPCObjectKey())
            throw Mappings.invalidMapping("not-pc-key", this,
                PCObjectToManyMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // The checks run in order, so super.map() runs only for maps with qualifying keys and
        // non-qualifying values.
        return getTypeCode() == 13 && isPCObjectKey() && super.map();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return PCObjects.load(res.getString(getKeyColumn(), joins),
            getKeyType(), store, fetch);
    }
}
