package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for a collection of persistent objects stored by their
 * string object ids.
 *
 */
public class PCObjectCollectionFieldMapping
    extends ColumnCollectionFieldMapping {

    /**
     * Type code.
     */
    public static final String TYPE = "pc-collection";

    public PCObjectCollectionFieldMapping (FieldMetaData meta) {
        super (meta);
    }

    protected int getDataStoreTypeCode () {
        // Type code 9 is the column's data store type; ids are stored as strings, which
        // loadProjection reads back with getString.
        return 9;
    }

    public Object getDataStoreValue (Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    public boolean supportsSelect (Select sel, int type, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // no subclass lookup is possible
        if (type == 2)
            return false;
        return super.supportsSelect(sel, type, sm, store, fetch);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        Object oid = PCObjects.getObjectId(res.getString(getColumn(), joins),
            getElementType(), store);
        // An unparsable or null id string yields null without touching the store.
        return (oid == null) ? null : store.load(oid, fetch);
    }

    public String getMappingType () {
        return TYPE;
    }

    /**
     * Determine if the type of collection is a PersistenceCapable object or not
     *
     * @return true if is PersistenceCapable false if it is not
     */
    private boolean isPCObjectRelation () {
        return isPCObjectRelation(getElementTypeMapping(),
            getElementTypeCode());
    }

    public void fromMappingInfo (MappingInfo info, boolean adapt) {
        // ensure we're a pc related type
        if(!isPCObjectRelation())
           throw Mappings.invalidMapping("not-pc-coll", this,
			    PCObjectCollectionFieldMapping.class);

        super.fromMappingInfo(info, adapt);
    }

    public boolean map () {
        // ensure we're a pc related type
        if(!isPCObjectRelation())
            return false;

        return super.map();
    }
}
