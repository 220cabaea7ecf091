/*
 * Maps a field with type code 11 and element type code 1 to one column read and written as raw
 * bytes. As a JoinableMapping it also supplies join values: it reads them with getBytes through an
 * optional foreign key and converts field values with getDataStoreValue, and it rejects
 * auto-increment values. Selecting and loading follow the same pattern as BlobFieldMapping, except
 * that a primary key field is selected even in distinct or nested selects. Reverse mapping runs
 * only when the tool does not treat blobs as objects and turns unreferenced BLOB-compatible
 * columns of mapped tables into byte[] fields.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Mapping for a byte[] field.
 *
 */
public class ByteArrayFieldMapping
    extends ColumnFieldMapping
    implements JoinableMapping {

    public static final String TYPE = "byte-array";

    public ByteArrayFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getDataStoreTypeCode() {
        // getJoinTypeCode returns this same value for every column.
        return JDBCTypes.BYTES;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // type 11 with element type 1: byte array
        if (getTypeCode() != 11
            || getElementTypeCode() != 1)
            throw Mappings.invalidMapping("no-bytearray", this, byteArrayFieldMappingClass
                == null ? (byteArrayFieldMappingClass = loadClass("kodo.jdbc.meta.ByteArrayFieldMapping"))
                : byteArrayFieldMappingClass);
        // Reached only for the accepted field type; any other type has already thrown
        // no-bytearray.
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // map declines other field types by returning false instead of throwing.
        if (getTypeCode() != 11
            || getElementTypeCode() != 1)
            return false;
        return super.map();
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // always select a primary key column; otherwise skip distinct
        // and nested selects
        if (!isPrimaryKey() && (sel.isDistinct() || sel.getFromSelect() != null))
            return -1;
        // Adds the column with the reference joins and returns 1; the early -1 return adds
        // nothing.
        sel.select(getColumn(), super.getRefJoins(sel));
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Stores the value only when the result holds the column, leaving the field unloaded
        // otherwise.
        if (res.contains(getColumn()))
            sm.storeObject(getIndex(), loadProjection(store, fetch, res, null));
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
        // load the column with a separate select
        Select sel = new Select(store.getConfiguration());
        sel.select(getColumn());
        super.wherePrimaryKey(sel, sm);
        Result res = sel.execute(store, fetch);
        try {
            res.next();
            sm.storeObject(getIndex(), loadProjection(store, fetch, res,
                null));
        } finally {
            // Closed in finally so the result is released even if reading fails.
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // The joins argument is not used; the column is read directly as a byte array.
        return res.getBytes(getColumn());
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        Object obj = checkNull(row, sm.fetchObject(getIndex()));
        // DO_NOT_SET skips the column; any other value is cast to byte[] before it is written.
        if (obj != DO_NOT_SET)
            row.setBytes(getColumn(), (byte[]) obj);
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // Skipped when the tool treats blobs as objects, leaving those columns to
        // BlobFieldMapping.
        if (tool.getBlobAsObject())
            return;

        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        ClassMapping mapping;
        Column[] cols;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                mapping = tool.getClassMapping(tabs[j]);
                if (mapping != null) {
                    cols = tabs[j].getColumns();
                    for (int k = 0; k < cols.length; k++)
                        if (cols[k].getRefCount() == 0
                            && cols[k].isCompatible(Types.BLOB, 0))
                            reverseMap(cols[k], mapping, tool);
                }
            }
        }
    }

    /**
     * Reverse map the given column.
     */
    private void reverseMap(Column col, ClassMapping parent,
        ReverseMappingTool tool) {
        String name = tool.getFieldName(col.getName(), parent);
        // The field type is byte[], loaded by its JVM class name and cached.
        FieldMetaData meta = tool.newFieldMetaData(name, byteArrayClass
            == null ? byteArrayClass = loadClass("[B") : byteArrayClass,
            parent);
        ByteArrayFieldMapping mapping = new ByteArrayFieldMapping(meta);
        mapping.setColumn(col);
        tool.addFieldMapping(mapping, parent);
    }

    public FieldMapping getFieldMapping() {
        return this;
    }

    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk,
        Joins joins) throws SQLException {
        // Only the first column is used; with a foreign key, the column that the key maps it to is
        // read instead.
        Column col = cols[0];
        if (fk != null)
            col = fk.getColumn(col);
        return res.getBytes(col, joins);
    }

    public Object getJoinValue(Object fieldVal, Column col) {
        // The column is ignored; the field value is converted to its data store form.
        return getDataStoreValue(fieldVal);
    }

    public int getJoinTypeCode(Column col) {
        // The column is ignored.
        return getDataStoreTypeCode();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col, long autoInc) {
        // Always throws FatalInternalException.
        throw new FatalInternalException();
    }

    static Class loadClass(String className) {
        try {
            // Loads a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError.
            return Class.forName(className);
        } catch (ClassNotFoundException nfe) {
            throw new NoClassDefFoundError(nfe.getMessage());
        }
    }

    /**
     * Lazily cached Class objects for this mapping and byte[].
     */
    static Class byteArrayFieldMappingClass;
    static Class byteArrayClass;
}
