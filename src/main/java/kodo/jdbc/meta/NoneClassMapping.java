/*
 * Class mapping for classes mapped as "none": it has no table, no primary key columns and no
 * version or class indicator, and its insert, update, delete and mapping-info methods do nothing.
 * It reports itself as virtual, leaves superclass joins unchanged and gives each field a
 * NoneFieldMapping by default.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * Simple abstract class mapping to use for "none" class mappings.
 *
 */
public class NoneClassMapping
    extends AbstractClassMapping {

    public static final String TYPE = "none";

    public NoneClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
    }

    /**
     * True only when the class mapping name is exactly "none"; any other name, including null,
     * gives false.
     */
    public boolean map() {
        return TYPE.equals(getClassMappingName());
    }

    public Table getTable() {
        return null;
    }

    public boolean isVirtualMapping() {
        return true;
    }

    public void refSchemaComponents() {
    }

    public void insert(KodoStateManager sm, RowManager rm) 
        throws SQLException {
    }
    
    public void update (KodoStateManager sm, RowManager rm)
        throws SQLException {
    }
    
    public void delete (KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public VersionIndicator getVersionIndicator() {
        return null;
    }

    /**
     * Indicators can only be cleared: null is a no-op, and any non-null indicator raises an
     * internal error, matching getVersionIndicator always returning null.
     */
    public void setVersionIndicator(VersionIndicator version) {
        if (version != null)
            throw new FatalInternalException();
    }

    public ClassIndicator getClassIndicator() {
        return null;
    }

    public void setClassIndicator(ClassIndicator cls) {
        if (cls != null)
            throw new FatalInternalException();
    }

    public Column[] getPrimaryKeyColumns() {
        return Schemas.EMPTY_COLUMNS;
    }

    /**
     * With no primary key columns, the key is never reported as the object id, whatever hasAll
     * says.
     */
    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        return false;
    }

    /**
     * There is no table to join, so the given joins come back unchanged in either direction.
     */
    public Joins joinSuperclass(Joins joins, boolean toThis) {
        return joins;
    }

    /**
     * Fields default to NoneFieldMapping, whose map() accepts every field whose owner is a
     * NoneClassMapping.
     */
    protected FieldMapping createDefaultFieldMapping(FieldMetaData fmd) {
        return new NoneFieldMapping(fmd);
    }
}
