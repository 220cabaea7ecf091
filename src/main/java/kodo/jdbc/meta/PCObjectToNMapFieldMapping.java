package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping of a map with persistent object keys without tables of their
 * own, stored as id strings, and simple values.
 */
public class PCObjectToNMapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "pc-n-map";

    public PCObjectToNMapFieldMapping(FieldMetaData meta) {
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

    private boolean isPCObjectToNMap() {
        // The keys must qualify and the values must be simple values, read straight from the value
        // column.
        return isPCObjectRelation(getKeyTypeMapping(), getKeyTypeCode())
            && Mappings.isValue(getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isPCObjectToNMap())
            throw Mappings.invalidMapping("not-pc-key", this,
                PCObjectToNMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // super.map() runs only after the type code and type checks pass.
        return getTypeCode() == 13 && isPCObjectToNMap() && super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.getObject(getValueColumn(), getElementTypeCode(), null,
            joins);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return PCObjects.load(res.getString(getKeyColumn(), joins),
            getKeyType(), store, fetch);
    }
}
