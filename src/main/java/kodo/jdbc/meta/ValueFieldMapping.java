/*
 * Maps a field to one column by switching on getTypeCode(). Primitive, string and date codes use
 * the typed Result getters and Row setters, and every other code uses the generic object path.
 * When the owner's version indicator is a StateImageVersionIndicator, _stateImage is set by
 * fromMappingInfo or map. load then records the NULL marker in impl data when certain primitive
 * columns read SQL null, and where consumes that marker to choose an IS NULL test over equality
 * with the primitive default. reverseMap builds these mappings from existing schema columns, and
 * the remaining methods supply join values and auto-increment values.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Date;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Simple primitive or single-value field mapping.
 *
 */
public class ValueFieldMapping
    extends ColumnFieldMapping
    implements JoinableMapping, VersionableFieldMapping {

    /**
     * Name returned by getMappingType for this mapping.
     */
    public static final String TYPE = "value";

    /**
     * Marker to indicate that a primitive field was null at the time of load.
     */
    private static final Object NULL = new Object();

    /**
     * Recomputed from the non-virtual owner's version indicator in both fromMappingInfo and map;
     * it gates the marker recording in load and the result of usesImplData.
     */
    private boolean _stateImage = false;

    /**
     * Constructor.
     */
    public ValueFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    public String getMappingType() {
        return TYPE;
    }

    public Boolean usesImplData() {
        // Returns null when state images are in use, Boolean.FALSE otherwise.
        return (_stateImage) ? null : Boolean.FALSE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Non-value type codes are rejected with an error naming this class;
        // valueFieldMappingClass is resolved through classForName on first use and cached.
        if (!Mappings.isValue(getTypeCode()))
            throw Mappings.invalidMapping("not-val", this,
                valueFieldMappingClass == null
                    ? (valueFieldMappingClass = classForName(
                    "kodo.jdbc.meta.ValueFieldMapping"))
                    : valueFieldMappingClass);
        
        _stateImage = (getNonVirtualOwner().getVersionIndicator()
            instanceof StateImageVersionIndicator);
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // Unlike fromMappingInfo, a non-value type makes map return false instead of throwing, and
        // _stateImage is then left as it was.
        if (!Mappings.isValue(getTypeCode()))
            return false;

        _stateImage = (getNonVirtualOwner().getVersionIndicator()
            instanceof StateImageVersionIndicator);
        return super.map();
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        // Walks every table of every schema; tables for which the tool has no class mapping are
        // skipped.
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                ClassMapping mapping = tool.getClassMapping(tabs[j]);
                if (mapping == null)
                    continue;

                Column[] cols = tabs[j].getColumns();
                // A column gets a field when getRefCount() is 0, or when it is a primary-key
                // column of a class with application identity and no persistent superclass. For
                // example, a primary-key column with a ref count of 1 is mapped in such a base
                // class but skipped in a subclass.
                for (int k = 0; k < cols.length; k++)
                    if (cols[k].getRefCount() == 0 || (cols[k].isPrimaryKey()
                        && mapping.getIdentityType() == ClassMetaData.ID_APPLICATION
                        && mapping.getPCSuperclass() == null))
                        reverseMap(cols[k], mapping, tool);
            }
        }
    }

    /**
     * Logic for field mapping a single column.
     */
    protected void reverseMap(Column col, ClassMapping owner,
        ReverseMappingTool tool) {
        String name = tool.getFieldName(col.getName(), owner);
        Class type = tool.getFieldType(col, false);
        FieldMetaData fmd = tool.newFieldMetaData(name, type, owner);

        PrimaryKey pk = col.getTable().getPrimaryKey();
        // setPrimaryKey is only called when the table has a primary key; otherwise the new
        // metadata keeps its default.
        if (pk != null)
            fmd.setPrimaryKey(col.isPrimaryKey());

        // Subclasses override newReverseMappedInstance to produce their own mapping type; the
        // column is attached before the field is registered with the owner.
        ValueFieldMapping field = newReverseMappedInstance(fmd);
        field.setColumn(col);
        tool.addFieldMapping(field, owner);
    }

    /**
     * Return a new instance of this field mapping for reverse-mapping.
     */
    protected ValueFieldMapping newReverseMappedInstance(FieldMetaData fmd) {
        return new ValueFieldMapping(fmd);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        if (!res.contains(getColumn()))
            return;

        int idx = getIndex();
        Column col = getColumn();
        // checkNull stays true only for the getBoolean, getByte, getChar, getInt, getLong and
        // getShort branches; every other branch clears it.
        boolean checkNull = true;
        switch (getTypeCode()) {
            case 0:
                sm.storeBoolean(idx, res.getBoolean(col));
                break;
            case 1:
                sm.storeByte(idx, res.getByte(col));
                break;
            case 2:
                sm.storeChar(idx, res.getChar(col));
                break;
            case 3:
                sm.storeDouble(idx, res.getDouble(col));
                checkNull = false;
                break;
            case 4:
                sm.storeFloat(idx, res.getFloat(col));
                checkNull = false;
                break;
            case 5:
                sm.storeInt(idx, res.getInt(col));
                break;
            case 6:
                sm.storeLong(idx, res.getLong(col));
                break;
            case 8:
                sm.storeShort(idx, res.getShort(col));
                break;
            case 9:
                sm.storeString(idx, res.getString(col));
                checkNull = false;
                break;
            case 14:
                sm.storeObject(idx, res.getDate(col));
                checkNull = false;
                break;
            default:
                sm.storeObject(idx, loadProjection(store, fetch, res, null));
				checkNull = false;
                break;
        }
        // wasNull reports on the column just read, so this check must come right after the switch;
        // the marker is recorded only when state-image versioning is active.
        if (checkNull && _stateImage && res.wasNull())
            sm.setImplData(getIndex(), NULL);
    }

    public Object loadProjection(JDBCStoreManager store, JDBCFetchConfiguration fetch,
        Result res, Joins joins)
        throws SQLException {
        // The column is read with getTypeCode() and returned without conversion.
        return res.getObject(getColumn(), getTypeCode(), null, joins);
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        Column col = getColumn();
        // Primitive branches write directly with no null check; only the fetchString and
        // fetchObject branches go through checkNull, where DO_NOT_SET skips the column.
        switch (getTypeCode()) {
            case 0:
                row.setBoolean(col, sm.fetchBoolean(getIndex()));
                break;
            case 1:
                row.setByte(col, sm.fetchByte(getIndex()));
                break;
            case 2:
                row.setChar(col, sm.fetchChar(getIndex()));
                break;
            case 3:
                row.setDouble(col, sm.fetchDouble(getIndex()));
                break;
            case 4:
                row.setFloat(col, sm.fetchFloat(getIndex()));
                break;
            case 5:
                row.setInt(col, sm.fetchInt(getIndex()));
                break;
            case 6:
                row.setLong(col, sm.fetchLong(getIndex()));
                break;
            case 8:
                row.setShort(col, sm.fetchShort(getIndex()));
                break;
            case 9:
				Object str = checkNull(row, sm.fetchString(getIndex()));
				if (str != DO_NOT_SET)
					row.setString(getColumn(), (String) str);
                break;
            default:
                Object obj = checkNull(row, sm.fetchObject(getIndex()));
                if (obj != DO_NOT_SET)
                    row.setObject(col, obj, getTypeCode(), null);
        }
    }

    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
        throws SQLException {
        // checkNull becomes true when the previous value equals the primitive default: false, a
        // zero intValue or char 0. For example, a previous Long of 0 gives intValue 0, so
        // checkNull is true.
        boolean checkNull = false;
        switch (getTypeCode()) {
            case 0:
                checkNull = !((Boolean) prevValue).booleanValue();
                break;
            case 1:
            case 5:
            case 6:
            case 8:
                checkNull = ((Number) prevValue).intValue() == 0;
                break;
            case 2:
                checkNull = ((Character) prevValue).charValue() == 0;
                break;
            case 3:
            case 4:
            case 14:
            case 19:
            case 20:
                // these types add no condition to the where clause
                return;
            default:
                break;
        }
        
        Row row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
        super.whereRefForeignKey(sm, row);
		
        // Because of &&, impl data is only touched when the previous value was a default. The call
        // sets the field's impl data to null, and the comparison with NULL selects IS NULL when
        // load saw SQL null; any other case tests equality with prevValue.
        if (checkNull && sm.setImplData(getIndex(), null) == NULL)
            row.whereNull(getColumn());
        else
            row.whereObject(getColumn(), prevValue, getTypeCode(), null);
    }

    public FieldMapping getFieldMapping() {
        return this;
    }

    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk,
        Joins joins)
        throws SQLException {
        Column col = cols[0];
        if (fk != null)
            col = fk.getColumn(col);
        // Unlike the transforming mapping, the joined value is returned as read with the
        // data-store type code, with no Java-side conversion.
        return res.getObject(col, getDataStoreTypeCode(), null, joins);
    }

    public Object getJoinValue(Object fieldVal, Column col) {
        return getDataStoreValue(fieldVal);
    }

    public int getJoinTypeCode(Column col) {
        return getDataStoreTypeCode();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col, long val) {
        int idx = getIndex();
        // Narrowing casts keep only the low bits, so a generated value of 300 stored through the
        // byte branch becomes 44. Codes without a case, including the getBoolean one, store a
        // Long.
        switch (getTypeCode()) {
            case 1:
                sm.storeByte(idx, (byte) val);
                break;
            case 2:
                sm.storeChar(idx, (char) val);
                break;
            case 3:
                sm.storeDouble(idx, val);
                break;
            case 4:
                sm.storeFloat(idx, val);
                break;
            case 5:
                sm.storeInt(idx, (int) val);
                break;
            case 6:
                sm.storeLong(idx, val);
                break;
            case 8:
                sm.storeShort(idx, (short) val);
                break;
            case 9:
                sm.storeString(idx, String.valueOf(val));
                break;
            case 14:
                sm.storeObject(idx, new Date(val));
                break;
            case 17:
                sm.storeObject(idx, new Byte((byte) val));
                break;
            case 18:
                sm.storeObject(idx, new Character((char) val));
                break;
            case 19:
                sm.storeObject(idx, new Double(val));
                break;
            case 20:
                sm.storeObject(idx, new Float(val));
                break;
            case 21:
                sm.storeObject(idx, new Integer((int) val));
                break;
            case 22:
                sm.storeObject(idx, new Long(val));
                break;
            case 23:
                sm.storeObject(idx, new Short((short) val));
                break;
            default:
                sm.storeObject(idx, new Long(val));
        }
    }
    /**
     * Class cache filled on demand by fromMappingInfo.
     */
    static Class valueFieldMappingClass;

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError carrying the same message.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
