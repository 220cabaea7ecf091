package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping of the class of an embedded field: its fields are stored in the
 * table of the embedding field, and their mapping data is nested in the
 * embedding field's data.
 */
public class EmbeddedClassMapping
    extends AbstractClassMapping {

    public static final String TYPE = "embedded";

    private final FieldMapping _owner;
    private MappingInfo _info = null;

    public EmbeddedClassMapping(ClassMetaData meta, FieldMapping owner) {
        super(meta);
        _owner = owner;
    }

    public FieldMapping getEmbeddingMapping() {
        return _owner;
    }

    /**
     * The mapping data of the embedded fields, or null when mapping anew.
     */
    public MappingInfo getEmbeddedInfo() {
        return _info;
    }

    public String getMappingType() {
        return TYPE;
    }

    public boolean isVirtualMapping() {
        return false;
    }

    public Table getTable() {
        return _owner.getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        // An embedded class has no primary key of its own; its data lives in the owner's row.
        return Schemas.EMPTY_COLUMNS;
    }

    public boolean isPrimaryKeyObjectId(boolean poly) {
        return false;
    }

    public Joins joinSuperclass(Joins joins, boolean toThis) {
        // Nothing to join, since all embedded columns are in the owner's table.
        return joins;
    }

    public VersionIndicator getVersionIndicator() {
        return null;
    }

    /**
     * Ignored: getVersionIndicator always returns null.
     */
    public void setVersionIndicator(VersionIndicator ind) {
    }

    public ClassIndicator getClassIndicator() {
        return null;
    }

    /**
     * Ignored: getClassIndicator always returns null.
     */
    public void setClassIndicator(ClassIndicator ind) {
    }

    /**
     * Map the embedded fields by default.
     */
    public boolean map() {
        // Cleared so that the fields resolved next see no mapping data left by an earlier
        // fromMappingInfo.
        _info = null;
        resolve();
        return true;
    }

    /**
     * Map the embedded fields from the nested field data of the given
     * embedding field data.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Set before resolve() so getEmbeddedInfo() returns this data while the fields resolve.
        _info = info;
        resolve();
    }

    /**
     * Add the data of the embedded fields to the embedding field's data.
     */
    public void toMappingInfo(MappingInfo info) {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++) {
            // Each field's data is keyed by field name; MappingInfo.addField replaces an earlier
            // entry of the same name.
            FieldMappingInfo field = new FieldMappingInfo(fields[i].getName());
            field.setMappingType(fields[i].getMappingType());
            fields[i].toMappingInfo(field);
            info.addField(field);
        }
    }

    public void refSchemaComponents() {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            fields[i].refSchemaComponents();
    }

    /**
     * Load the embedded fields of the given embedded instance from the row
     * of its owner.
     */
    public void loadEmbeddedFields(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            fields[i].load(sm, store, fetch, res);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        // Only fields whose answer is not TRUE are written through the RowManager. The
        // JDBCStoreManager overload below handles fields answering TRUE or null, so a null answer
        // runs in both passes.
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomInsert(sm) != Boolean.TRUE)
                fields[i].insert(sm, rm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomUpdate(sm) != Boolean.TRUE)
                fields[i].update(sm, rm);
    }

    /**
     * Nothing to do: the data goes with the owner's row.
     */
    public void delete(KodoStateManager sm, RowManager rm) {
    }

    /**
     * Null the embedded columns in the row of the given owner.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomNullEmbedded(sm) != Boolean.TRUE)
                fields[i].nullEmbedded(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomDeleteEmbedded(sm) != Boolean.TRUE)
                fields[i].deleteEmbedded(sm, rm);
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        return custom(sm, 0);
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return custom(sm, 1);
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        return custom(sm, 2);
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        return custom(sm, 3);
    }

    /**
     * TRUE if all fields are custom for the given operation, FALSE if none
     * is, else null.
     */
    private Boolean custom(KodoStateManager sm, int op) {
        FieldMapping[] fields = getFieldMappings();
        boolean all = true;
        boolean any = false;
        for (int i = 0; i < fields.length; i++) {
            // Ops 0 to 3 are insert, update, null-embedded and delete-embedded, matching the
            // isCustom methods above.
            Boolean custom = (op == 0) ? fields[i].isCustomInsert(sm)
                : (op == 1) ? fields[i].isCustomUpdate(sm)
                : (op == 2) ? fields[i].isCustomNullEmbedded(sm)
                : fields[i].isCustomDeleteEmbedded(sm);
            all &= custom == Boolean.TRUE;
            any |= custom != Boolean.FALSE;
        }
        return (!any) ? Boolean.FALSE : (all) ? Boolean.TRUE : null;
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        // Runs for fields answering TRUE or null, the complement of the RowManager insert.
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomInsert(sm) != Boolean.FALSE)
                fields[i].insert(sm, store);
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomUpdate(sm) != Boolean.FALSE)
                fields[i].update(sm, store);
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomNullEmbedded(sm) != Boolean.FALSE)
                fields[i].nullEmbedded(sm, store);
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomDeleteEmbedded(sm) != Boolean.FALSE)
                fields[i].deleteEmbedded(sm, store);
    }
}
