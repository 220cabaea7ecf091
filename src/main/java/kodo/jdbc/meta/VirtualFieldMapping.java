/*
 * Stands in for a field whose owner mapping is virtual: it has no table, no columns and no mapping
 * info, and every read, write, load, projection and SQL null test throws a user exception naming
 * the field and its owner type. fromMappingInfo accepts the field only when map() succeeds.
 */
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
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A field mapping for fields of virtual class mappings. It has no table
 * or columns, and all data access operations on it are invalid.
 */
public class VirtualFieldMapping
    extends AbstractFieldMapping {

    /**
     * Messages come from the localizer for the MappingRepository class's package, resolved once
     * when this class is loaded.
     */
    private static final Localizer _loc = Localizer.forPackage
        (VirtualFieldMapping.mappingRepositoryClass == null ? (VirtualFieldMapping.mappingRepositoryClass = classForName("kodo.jdbc.meta.MappingRepository")) : VirtualFieldMapping.mappingRepositoryClass);

    public static final String TYPE = "virtual";

    public VirtualFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    private UserException invalid() {
        // Only builds the exception; each data-access method throws it.
        return new UserException(_loc.get("virtual-field",
            getName(), getOwnerMapping().getDescribedType()));
    }

    /**
     * Writes nothing, as there is no table or column to record.
     */
    public void toMappingInfo(MappingInfo info) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        // When map() fails, raises MappingInfoNotFoundException so the field is not accepted with
        // this mapping.
        if (!map())
            throw new MappingInfoNotFoundException();
    }

    public boolean map() {
        // True only when the owner returned by getNonVirtualOwner reports a virtual mapping.
        return getNonVirtualOwner().isVirtualMapping();
    }

    public Table getTable() {
        return null;
    }

    public void refSchemaComponents() {
        // no-op
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public Column[] getColumns() {
        // A shared empty array rather than null, so callers can iterate without a check.
        return Schemas.EMPTY_COLUMNS;
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        throw invalid();
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw invalid();
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        throw invalid();
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw invalid();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw invalid();
    }

    public void appendIsNull(SQLBuffer sql, Select sel, Joins joins) {
        throw invalid();
    }

    public void appendIsNotNull(SQLBuffer sql, Select sel, Joins joins) {
        throw invalid();
    }
    
    /**
     * Utility method to get the class for the given name.
     */
    static Class classForName(String className) {
        try {
            // Wraps ClassNotFoundException in an unchecked NoClassDefFoundError so the static
            // initializer of _loc can call it.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	/**
	 * Holds the Class looked up for _loc; filled on first use.
	 */
	static Class mappingRepositoryClass;
}
