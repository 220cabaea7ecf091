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
        return table.getPrimaryKey() == null
            && table.getForeignKeys().length == 1;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-coll", this,
                CollectionFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        return Mappings.isValue(getElementTypeCode()) && super.map();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.getObject(getColumn(), getElementTypeCode(), null, joins);
    }
}
