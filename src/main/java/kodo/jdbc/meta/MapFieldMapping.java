/*
 * Maps a map field whose keys and values are both simple value types, each entry stored as a key
 * column and a value column. Keys are checked before values, so a field failing both reports
 * not-val-key, while map returns false instead of throwing. Loading reads each column directly,
 * converted by the key or element type code.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Map mapping where both key and value are value types, stored in
 * a key column and a value column.
 *
 * @nojavadoc
 */
public class MapFieldMapping 
    extends ColumnMapFieldMapping {

    public static final String TYPE = "map";

    public MapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!Mappings.isValue(getKeyTypeCode()))
            throw Mappings.invalidMapping("not-val-key", this,
                mapFieldMappingClass == null ? 
                (mapFieldMappingClass = loadClass("kodo.jdbc.meta.MapFieldMapping")) 
                : mapFieldMappingClass);
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-value", this,
                mapFieldMappingClass == null ? 
                (mapFieldMappingClass = loadClass("kodo.jdbc.meta.MapFieldMapping")) 
                : mapFieldMappingClass);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        if (!Mappings.isValue(getKeyTypeCode()) 
            || !Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Values are read without loading any related object; the element type code drives the
        // conversion.
        return res.getObject(getValueColumn(), getElementTypeCode(), null, 
            joins);
    }

    /**
     * Mirrors loadProjection but reads the key column with the key type code.
     */
    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.getObject(getKeyColumn(), getKeyTypeCode(), null, 
            joins);
    }

    /**
     * Caches the class passed to Mappings.invalidMapping; filled by loadClass on first use, which
     * turns a missing class into NoClassDefFoundError.
     */
    static Class mapFieldMappingClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
