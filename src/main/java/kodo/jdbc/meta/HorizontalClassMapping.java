/*
 * Class mapping that is virtual: it writes no mapping info, has no table and no primary key
 * columns, and gives each field a VirtualFieldMapping. Its two load methods return false without
 * touching the database. Version and class indicators come from the persistent superclass mapping
 * when there is one, and their setters discard what they are given. Object id lookup, superclass
 * joins, delete-action and auto-increment queries, and all inserts, updates and deletes throw the
 * UserException built by invalid().
 */
package kodo.jdbc.meta;

import java.sql.Connection;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Pseudo-mapping that defers mapping decisions to subclasses.
 */
public class HorizontalClassMapping
    extends AbstractClassMapping
{
    private static final Localizer _loc = Localizer.forPackage
        (HorizontalClassMapping.class);

    public static final String TYPE = "horizontal";

    /**
     * Constructor. Supply described type.
     */
    public HorizontalClassMapping(ClassMetaData cmd) {
        super(cmd);
    }

    /** Throw an exception indicating attempt to use mapping */
    private UserException invalid() {
        // Returned rather than thrown, so each caller writes throw invalid(), which also satisfies
        // methods that declare a non-void return type.
        return new UserException(_loc.get("horizontal-operation",
            getDescribedType()));
    }

    public boolean isVirtualMapping() {
        return true;
    }

    public void resolve() {
        super.resolve();
    }

    /**
     * Fields get the virtual field mapping instead of a column-backed one, which fits getTable
     * returning null.
     */
    protected FieldMapping createDefaultFieldMapping(FieldMetaData fmd) {
        // we just use the base virtual field mapping
        return new VirtualFieldMapping(fmd);
    }

    /**
     * False reports that nothing was loaded through this mapping; the state manager is left
     * untouched.
     */
    public boolean load(KodoStateManager sm, JDBCStoreManager store, JDOState state,
        JDBCFetchConfiguration fetch)
        throws SQLException, ClassNotFoundException {
        return false;
    }

    public boolean load(KodoStateManager sm, JDBCStoreManager store, JDBCFetchConfiguration fetch,
        Result res)
        throws SQLException {
        return false;
    }

    public VersionIndicator getVersionIndicator() {
        // Null when the class has no persistent superclass mapping, for example at the root of a
        // hierarchy.
        return getPCSuperclassMapping() == null
            ? null
            : getPCSuperclassMapping().getVersionIndicator();
    }

    /**
     * The given indicator is dropped; getVersionIndicator reads only the superclass mapping, so
     * calling this has no visible effect.
     */
    public void setVersionIndicator(VersionIndicator vers) {
    }

    public ClassIndicator getClassIndicator() {
        return getPCSuperclassMapping() == null
            ? null
            : getPCSuperclassMapping().getClassIndicator();
    }

    /**
     * Same as setVersionIndicator: the value is discarded and getClassIndicator keeps delegating
     * to the superclass mapping.
     */
    public void setClassIndicator(ClassIndicator ind) {
    }

    public FieldMapping getEmbeddingMapping() {
        return null;
    }

    public JoinableMapping getJoinableMapping(Column col) {
        return null;
    }

    public Column[] getPrimaryKeyColumns() {
        // Empty array rather than null, so callers that loop over the columns simply see zero
        // entries.
        return Schemas.EMPTY_COLUMNS;
    }

    public boolean isPrimaryKeyObjectId(boolean fieldsOnly) {
        return false;
    }

    public Object getObjectId(JDBCStoreManager store, Result res, ForeignKey fk)
        throws SQLException {
        throw invalid();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col, final Connection conn)
        throws SQLException {
        throw invalid();
    }

    public Object getDataStoreValue(Object o, Column[] cols) {
        throw invalid();
    }

    public Joins joinSuperclass(Joins joins, boolean forceOuter) {
        throw invalid();
    }

    public int getRefDeleteAction() {
        throw invalid();
    }

    public boolean isRefDeleteActionDeferred() {
        throw invalid();
    }

    public boolean isAutoIncrement() {
        throw invalid();
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * True only when the class mapping name is exactly "horizontal"; a null name gives false
     * because equals is called on the constant.
     */
    public boolean map() {
        // make sure this is explicit mapping def
        return TYPE.equals(getClassMappingName());
    }

    public void refSchemaComponents() {
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store) throws SQLException {
        throw invalid();
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store) throws SQLException {
        throw invalid();
    }

    public void update(KodoStateManager sm, JDBCStoreManager store) throws SQLException {
        throw invalid();
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw invalid();
    }

    public void toMappingInfo(MappingInfo info) {
        // horizontal mappings store no mapping info
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    public Table getTable() {
        return null;
    }
}
