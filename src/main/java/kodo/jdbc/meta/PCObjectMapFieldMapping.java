package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping of a map whose keys and values are persistent objects without
 * tables of their own, both stored as id strings.
 */
public class PCObjectMapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "pc-map";

    public PCObjectMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return 9;
    }

    protected int getKeyDataStoreTypeCode() {
        return 9;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public Object getKeyDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    /**
     * Both the key and the value type must qualify, because both are stored as id strings with the
     * same data store type code.
     */
    private boolean isPCObjectMap() {
        return isPCObjectRelation(getKeyTypeMapping(), getKeyTypeCode())
            && isPCObjectRelation(getElementTypeMapping(),
            getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Checked before the superclass reads the mapping data, so a map of other types fails here
        // with its own message.
        if (!isPCObjectMap())
            throw Mappings.invalidMapping("not-pc-map", this,
                PCObjectMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // The type code and type checks run first, so super.map() runs only for maps whose keys
        // and values both qualify.
        return getTypeCode() == 13 && isPCObjectMap() && super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // A value string with no id in it loads as null.
        return PCObjects.load(res.getString(getValueColumn(), joins),
            getElementType(), store, fetch);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return PCObjects.load(res.getString(getKeyColumn(), joins),
            getKeyType(), store, fetch);
    }
}
