/*
 * Maps a map field whose values are persistent objects, kept as a string form of their object id
 * in a value column rather than through a foreign key. The element type must pass
 * isPCObjectRelation: fromMappingInfo throws otherwise and map returns false. Writing converts
 * objects through PCObjects.getDataStoreValue, and reading parses the stored string back to an id
 * and loads the object.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Map-based mapping whose values are persistent objects, stored as
 * object id strings in a value column.
 *
 * @nojavadoc
 */
public class ManyToPCObjectMapFieldMapping 
    extends ManyToColumnMapFieldMapping {

    public static final String TYPE = "many-pc-map";

    public ManyToPCObjectMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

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
     * Checks the element's type mapping together with its type code through the inherited
     * isPCObjectRelation.
     */
    private boolean isPCObjectRelation() {
        return isPCObjectRelation(getElementTypeMapping(), 
            getElementTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc-value", this,
                manyToPCObjectMapFieldMappingClass == null ? 
                (manyToPCObjectMapFieldMappingClass = 
                loadClass("kodo.jdbc.meta.ManyToPCObjectMapFieldMapping")) :
                manyToPCObjectMapFieldMappingClass);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (!isPCObjectRelation())
            return false;
        return super.map();
    }

    /**
     * A stored string that yields no object id gives a null value with no load; otherwise the
     * object is loaded through the store with the current fetch configuration.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        String val = res.getString(getValueColumn(), joins);
        Object oid = PCObjects.getObjectId(val, getElementType(), store);
        return (oid == null) ? null : store.load(oid, fetch);
    }

    /**
     * Caches the class passed to Mappings.invalidMapping; filled by loadClass on first use, which
     * turns a missing class into NoClassDefFoundError.
     */
    static Class manyToPCObjectMapFieldMappingClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
