package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.meta.FieldMetaData;

/**
 * Mapping of a collection or array of simple values to a value table.
 */
public class CollectionFieldMapping
    extends ColumnCollectionFieldMapping {

    public static final String TYPE = "collection";

    public CollectionFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Whether the table looks like the value table of a collection: no
     * primary key and one foreign key.
     */
    public static boolean isCollectionTable(Table table,
        ReverseMappingTool tool) {
        // Both conditions must hold: a table with a primary key, or with zero or several foreign
        // keys, is rejected.
        return table.getPrimaryKey() == null
            && table.getForeignKeys().length == 1;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Checked before the superclass reads the mapping data, so nothing is resolved for a field
        // this mapping cannot hold.
        if (!isElementValue())
            throw Mappings.invalidMapping("not-val-coll", this,
                CollectionFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Short-circuits, so super.map() runs only for value elements.
        return isElementValue() && super.map();
    }

    /**
     * Whether the elements are simple values or Java 5 enums, stored by name.
     */
    private boolean isElementValue() {
        return Mappings.isValue(getElementTypeCode())
            || (getElementType() != null && getElementType().isEnum());
    }

    protected int getDataStoreTypeCode() {
        // Enum elements use code 9 so they match the name string that getDataStoreValue writes.
        return (getElementType().isEnum()) ? 9 : getElementTypeCode();
    }

    public Object getDataStoreValue(Object val) {
        // Enum names are stored, not ordinals. Reordering constants leaves stored data valid, but
        // renaming one does not.
        return (val instanceof Enum) ? ((Enum) val).name() : val;
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        Object val = res.getObject(getColumn(), getDataStoreTypeCode(), null,
            joins);
        // Null passes through. Enum.valueOf throws IllegalArgumentException for a stored name that
        // no constant has.
        return (val == null || !getElementType().isEnum()) ? val
            : Enum.valueOf(getElementType(), (String) val);
    }
}
