package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping of a relation to a persistent object whose type has no table of
 * its own (an interface, or a virtual mapping), stored as the class name
 * and object id in a string column.
 */
public class PCObjectOneToOneFieldMapping
    extends ColumnFieldMapping {

    public static final String TYPE = "pc";

    public PCObjectOneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return 9;
    }

    /**
     * The related object is kept as its id between loading the row and reading the field.
     */
    public boolean usesIntermediate() {
        return true;
    }

    public Object getDataStoreValue(Object val) {
        return PCObjects.getDataStoreValue(val);
    }

    /**
     * Both the field's type code and its type mapping must qualify; map() and fromMappingInfo()
     * share this test.
     */
    private boolean isPCObjectRelation() {
        return (getTypeCode() == 15 || getTypeCode() == 27)
            && isPCObjectRelation(getTypeMapping(), getTypeCode());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isPCObjectRelation())
            throw Mappings.invalidMapping("not-pc", this,
                PCObjectOneToOneFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        return isPCObjectRelation() && super.map();
    }

    /**
     * Keep the id of the related object, loaded when the field is read.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // A result without the column leaves the field unloaded rather than setting it to null.
        if (!res.contains(getColumn()))
            return;
        Object oid = PCObjects.getObjectId(res.getString(getColumn()),
            getType(), store);
        // A stored string with no id sets the field to null at once; otherwise only the id is
        // kept, and the object is loaded when the field is read.
        if (oid == null)
            sm.storeObject(getIndex(), null);
        else
            sm.setIntermediate(getIndex(), oid);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // An id kept by the other load method avoids a query for the column.
        Object oid = sm.getIntermediate(getIndex());
        if (oid != null) {
            sm.storeObject(getIndex(), store.load(oid, fetch));
            return;
        }

        Select sel = new Select(store.getConfiguration());
        // getRefJoins is null when the column is in the owner's table; otherwise the outer join
        // still returns the owner row when the field's table has none.
        sel.select(getColumn(), getRefJoins(sel));
        wherePrimaryKey(sel, sm);
        Result res = sel.execute(store, fetch);
        try {
            // No row means no relation, so the field is set to null.
            sm.storeObject(getIndex(), (res.next()) ? loadProjection(store,
                fetch, res, null) : null);
        } finally {
            // The result is closed even when loading the related object throws.
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return PCObjects.load(res.getString(getColumn(), joins), getType(),
            store, fetch);
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        Object val = checkNull(row, getDataStoreValue(sm.fetchObject
            (getIndex())));
        // checkNull may answer DO_NOT_SET, and then the column is left as it is in the row.
        if (val != DO_NOT_SET)
            row.setObject(getColumn(), val, 9, null);
    }
}
