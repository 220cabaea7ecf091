/*
 * Maps a field to a single column whose value is written with the row's setObject and read back
 * with the result's getObject. isBlob decides, from the declared size, the dictionary's preferred
 * JDBC type and the field, element and key type codes, whether the field qualifies.
 * fromMappingInfo throws for a field that fails that test, while map just declines it. Eager
 * loading adds the column unless the select is distinct or nested, and the second load method then
 * fetches it alone by primary key. Reverse mapping runs only when the tool treats blobs as objects
 * and turns unreferenced BLOB-compatible columns of mapped tables into Object-typed fields.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Represents a BLOB field mapping.
 *
 */
public class BlobFieldMapping
    extends ColumnFieldMapping {

    /**
     * Mapping type name returned by getMappingType.
     */
    public static final String TYPE = "blob";

    private static final Localizer _loc = Localizer.forPackage((BlobFieldMapping.blobFieldMappingClass
        == null ? BlobFieldMapping.blobFieldMappingClass = loadClass("kodo.jdbc.meta.BlobFieldMapping") : BlobFieldMapping.blobFieldMappingClass));

    public BlobFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    protected int getDataStoreTypeCode() {
        // The same code 10 is passed to the result and row in loadProjection and update.
        return 10;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Fails with not-blob before the superclass reads the column info; isBlob is called with
        // false, so no warning is logged here.
        if (!isBlob(false))
            throw Mappings.invalidMapping("not-blob", this, blobFieldMappingClass == null ? (blobFieldMappingClass
                = loadClass("kodo.jdbc.meta.BlobFieldMapping")) : blobFieldMappingClass);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Returns false quietly for an unsuitable field, but passes true so isBlob may log a
        // warning.
        if (!isBlob(true))
            return false;
        return super.map();
    }

    /**
     * Whether this mapping should be used as a Blob mapping.
     */
    private boolean isBlob(boolean log) {
        DBDictionary dict = getDBDictionary();
        // A size of -1 makes the column a blob outright; otherwise the JDBC type, turned into the
        // dictionary's preferred type unless it is OTHER, must be LONGVARBINARY, BINARY or BLOB.
        boolean blob = getSize() == -1;
        if (!blob) {
            // type 1111 (OTHER) is not translated to a preferred type
            int type = getJDBCTypeCode();
            if (type != Types.OTHER)
                type = dict.getPreferredType(getJDBCTypeCode());
            switch (type) {
                case Types.LONGVARBINARY:
                case Types.BINARY:
                case Types.BLOB:
                    blob = true;
                    break;
            }
        }

        // strings go on to the type checks below
        if (blob && getTypeCode() != 9)
            return true;

        // Fields that passed the column checks return true here without a warning unless their
        // type code is 9; everything else reaches the switch, which may change the result and
        // choose a warning key.
        String msg = null;
        switch (getTypeCode()) {
            // Type code 9 is never a blob, even with size -1.
            case 9:
                blob = false;
                break;
            case 10:
                msg = "obj-blob";
                blob = true;
                break;
            // Sets blob for element type code 1 and then falls through into the case 12 checks,
            // which can also set blob and choose a warning.
            case 11:
                if (getElementTypeCode() == 1)
                    blob = true;
            case 12:
                // enum elements are a value collection
                if (getElementTypeCode() == 10 && !getElementType().isEnum()) {
                    msg = "coll-obj-blob";
                    blob = true;
                } else if (getElementSize() == -1) {
                    if (getElementTypeCode() == 9) {
                        if (dict.getJDBCType(9, true) == Types.CLOB) {
                            msg = "coll-clob-blob";
                            blob = true;
                        }
                    } else
                        blob = true;
                }
                break;
            // Key type code 10 gives a blob with a warning unless the key type is an enum and the
            // element type code is 15; element type code 10 does the same. Failing that, a key
            // size and then an element size of -1 decide it, with the same CLOB rule as for
            // collections.
            case 13:
                // enum keys of persistent values are an n-many map
                if ((getKeyTypeCode() == 10 && !(getKeyType().isEnum()
                    && getElementTypeCode() == 15))
                    || getElementTypeCode() == 10) {
                    msg = "map-obj-blob";
                    blob = true;
                } else if (getKeySize() == -1)
                    if (getKeyTypeCode() == 9) {
                        if (dict.getJDBCType(9, true) == Types.CLOB) {
                            msg = "map-clob-blob";
                            blob = true;
                        }
                    } else
                        blob = true;
                else if (getElementSize() == -1)
                    if (getElementTypeCode() == 9) {
                        if (dict.getJDBCType(9, true) == Types.CLOB) {
                            msg = "map-clob-blob";
                            blob = true;
                        }
                    } else
                        blob = true;
                break;
        }

        // Warnings go to the repository log only when the caller asked for logging, using the
        // chosen key with the field's full name.
        if (msg != null && log)
            getMappingRepository().getLog().warn(_loc.get(msg, getFullName()));
        return blob;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // Does nothing unless the tool treats blobs as objects; ByteArrayFieldMapping handles
        // these columns under the opposite setting.
        if (!tool.getBlobAsObject())
            return;

        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        ClassMapping mapping;
        Column[] cols;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // Only tables already mapped to a class are searched, and only their columns with
                // a zero reference count that are BLOB-compatible become fields.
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
        // The new field is declared with type java.lang.Object, taken from the cached class field.
        FieldMetaData meta = tool.newFieldMetaData(name,
            objectClass == null ? objectClass = loadClass("java.lang.Object") : objectClass, parent);
        BlobFieldMapping mapping = new BlobFieldMapping(meta);
        mapping.setColumn(col);
        tool.addFieldMapping(mapping, parent);
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // Distinct or nested selects get -1 and the column is left out; otherwise the column is
        // added with the reference joins and 1 is returned.
        if (sel.isDistinct() || sel.getFromSelect() != null)
            return -1;

        sel.select(getColumn(), super.getRefJoins(sel));
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // The value is stored only if this result actually holds the column, so a skipped eager
        // select leaves the field unloaded.
        if (res.contains(getColumn()))
            sm.storeObject(getIndex(), loadProjection(store, fetch, res, null));
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
        // backup excuse for not eager joining to lob
        Select sel = new Select(store.getConfiguration());
        // Selects only this column, constrained by the instance's primary key.
        sel.select(getColumn());
        super.wherePrimaryKey(sel, sm);
        Result res = sel.execute(store, fetch);
        try {
            res.next();
            sm.storeObject(getIndex(), loadProjection(store, fetch, res,
                null));
        } finally {
            // The result is closed in finally even when reading it throws.
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Reads with type code 10, the code update writes with.
        return res.getObject(getColumn(), 10, null, joins);
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        // checkNull may return DO_NOT_SET, in which case the column is left out of the row.
        Object obj = checkNull(row, sm.fetchObject(getIndex()));
        if (obj != DO_NOT_SET)
            row.setObject(getColumn(), obj, 10, null);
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
     * Lazily cached Class objects for this mapping and java.lang.Object.
     */
    static Class blobFieldMappingClass;
    static Class objectClass;
}
