/*
 * Maps a map field whose values are simple value types stored directly in a value column, reusing
 * the column-based superclass apart from the type check and value loading. Element types that
 * Mappings.isValue rejects make fromMappingInfo throw and make map return false.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Map-based mapping whose values are value types stored in a value column.
 *
 * @nojavadoc
 */
public class ManyToNMapFieldMapping 
    extends ManyToColumnMapFieldMapping {

    public static final String TYPE = "many-n-map";

    public ManyToNMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-manyn-map", this,
                manyToNMapFieldMappingClass == null ? 
                (manyToNMapFieldMappingClass = 
                loadClass("kodo.jdbc.meta.ManyToNMapFieldMapping"))
                : manyToNMapFieldMappingClass);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (!Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    /**
     * Reads each value straight from the value column, converted according to the element type
     * code, without loading any related object.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.getObject(getValueColumn(), getElementTypeCode(), null,
            joins);
    }

    /**
     * Caches the class passed to Mappings.invalidMapping; filled by loadClass on first use, which
     * turns a missing class into NoClassDefFoundError.
     */
    static Class manyToNMapFieldMappingClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
