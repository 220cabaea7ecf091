/*
 * Indicator mapping base: it keeps the owning ClassMapping and takes the repository, table and
 * DBDictionary from it. By default it has no columns, adds nothing to selects, its write hooks do
 * nothing and it reports no custom insert, update or delete. Subclasses supply map, toMappingInfo
 * and getMappingType. setOwnerMapping must be called before any method that reaches the owner.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Indicator mapping.
 *
 */
public abstract class Indicator
    implements Mapping {

    /**
     * Stays null until setOwnerMapping runs, so getMappingRepository, getTable and getDBDictionary
     * throw NullPointerException if called earlier.
     */
    private ClassMapping _owner = null;

    /**
     * @inheritDoc
     */
    public MappingRepository getMappingRepository() {
        return _owner.getMappingRepository();
    }

    /**
     * @inheritDoc
     */
    public ClassMapping getOwnerMapping() {
        return _owner;
    }

    /**
     * @inheritDoc
     */
    public void setOwnerMapping(ClassMapping owner) {
        _owner = owner;
    }

    /**
     * @inheritDoc
     */
    public boolean select(Select sel, ClassMapping mapping) {
        // Adds nothing to sel and returns false.
        return false;
    }

    /**
     * @inheritDoc
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Only checks the attributes in info against this mapping; no state is read from info.
        Mappings.validateMappingInfoAttributes(this, info);
    }

    /**
     * This implementation adds no attributes.
     */
    public void addMappingInfoAttributes(Collection attrs) {
    }

    /**
     * @inheritDoc
     */
    public Table getTable() {
        // The indicator has no table of its own and shares the owning class's table.
        return _owner.getTable();
    }

    /**
     * @inheritDoc
     */
    public Column[] getColumns() {
        // With no columns by default, the loop in refSchemaComponents does nothing unless a
        // subclass overrides this method.
        return Schemas.EMPTY_COLUMNS;
    }

    /**
     * @inheritDoc
     */
    public void refSchemaComponents() {
        // Calls getColumns() rather than reading a field, so a subclass's overridden columns are
        // the ones marked as referenced.
        Column[] cols = getColumns();
        for (int i = 0; i < cols.length; i++)
            cols[i].ref();
    }

    /**
     * This implementation does nothing.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    /**
     * This implementation does nothing.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    /**
     * This implementation does nothing.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    /**
     * This implementation does nothing.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    /**
     * This implementation returns false.
     */
    public Boolean isCustomInsert(KodoStateManager sm) {
        // Returns the shared Boolean.FALSE instance rather than null; the same holds for the
        // update and delete variants below.
        return Boolean.FALSE;
    }

    /**
     * This implementation returns false.
     */
    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * This implementation returns false.
     */
    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * Optional hook to perform inserts.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    /**
     * Optional hook to perform updates.
     */
    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    /**
     * Optional hook to perform deletes.
     */
    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    /**
     * Return the current DBDictionary.
     */
    protected DBDictionary getDBDictionary() {
        // Goes through getOwnerMapping() instead of _owner, so a subclass that overrides the owner
        // lookup also changes which dictionary is used.
        return getOwnerMapping().getDBDictionary();
    }

    public abstract boolean map();

    public abstract void toMappingInfo(MappingInfo info);

    public abstract String getMappingType();
}
