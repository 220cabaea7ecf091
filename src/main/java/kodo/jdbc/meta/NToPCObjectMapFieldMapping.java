/*
 * Maps a Map field whose keys are simple values and whose values are persistent objects, each
 * value held in one column in the form that PCObjects.getDataStoreValue produces. Loading reads
 * that column back as a string, turns it into an object id for the element type through PCObjects,
 * and loads the object through the store manager, while keys are read directly by their own type
 * code.
 */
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
public class NToPCObjectMapFieldMapping
    extends ColumnMapFieldMapping {

    public static final String TYPE = "n-pc-map";

    public NToPCObjectMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Fixed at 9 whatever the element type, because the column holds the converted form from
     * getDataStoreValue, which loadProjection reads back with getString.
     */
    protected int getDataStoreTypeCode() {
        return 9;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Return whether the value element is a persistent object.
     */
    private boolean isPCObjectRelation() {
        return isPCObjectRelation(getElementTypeMapping(),
            getElementTypeCode());
    }

    /**
     * Both checks run before the superclass reads the info, so an unsuitable key or value type
     * fails here with an invalid-mapping error naming this class.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // check for mandatory properties
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-val-key", this,
                NToPCObjectMapFieldMapping.class);
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc-value", this,
                NToPCObjectMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    /**
     * Same two checks as fromMappingInfo, but answered with false instead of an exception.
     */
    public boolean map() {
        if (!Mappings.isValue(getKeyTypeCode()) || !isPCObjectRelation())
            return false;

        return super.map();
    }
    
    public Object loadProjection(JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        String val = res.getString(getValueColumn(), joins);
        Object oid = PCObjects.getObjectId(val, getElementType(), store);
        // A null object id gives a null map value without touching the store; otherwise the object
        // is loaded with the same fetch configuration.
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Unlike values, keys skip the object-id conversion and are read by their own type code.
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null, joins);
    }
}
