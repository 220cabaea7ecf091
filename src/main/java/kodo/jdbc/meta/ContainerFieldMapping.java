/*
 * Maps a container-valued field to an optional integer column in the owner table that records
 * whether the field is null (0) or non-null (1). The CONTAINER_META extension ("true", "false" or
 * absent) decides whether that column exists, and map() or fromMappingInfo resolves it into
 * _metaColumn. Query methods test that column when it exists, and otherwise count matching rows in
 * the field's table with a subselect keyed by the reference foreign key. Fetch and store methods
 * select the column, set the field to null on load when it reads 0, and write 0 or 1 on insert,
 * update and embedded nulling.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Base class for container field types.
 */
public abstract class ContainerFieldMapping extends ReferenceFieldMapping {

    public static final String CONTAINER_META = "jdbc-container-meta";
    static final String ATTR_METACOL = "meta-column";

    /**
     * Bound value that the emptiness and null predicates compare against the meta column.
     */
    private static final Integer ZERO = new Integer(0);

    /**
     * Null means the field has no meta column, so queries fall back to the subselect, select
     * returns -1, and load and the store paths skip it.
     */
    private Column _metaColumn = null;

    public ContainerFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    /**
     * Returns the column that stores whether the field is empty or not.
     */
    public Column getMetaDataColumn() {
        return _metaColumn;
    }

    /**
     * Sets the column that stores whether the field is empty or not.
     */
    public void setMetaDataColumn(Column col) {
        _metaColumn = col;
    }

    /**
     * Return 1 (meta), 2 (no meta), or 0 (default) indicating whether
     * or not this field should have an associated meta data column.
     */
    public int getContainerMeta() {
        // Example: the extension "true" gives 1, "false" gives 2, and an absent extension or any
        // other string gives 0.
        String val = getStringExtension(CONTAINER_META);
        if ("true".equals(val))
            return 1;
        if ("false".equals(val))
            return 2;
        return 0;
    }

    /**
     * Set 1 (meta), 2 (no meta), or 0 (default) indicating whether
     * or not this field should have an associated meta data column.
     */
    public void setContainerMeta(int meta) {
        // Removing the extension first means 0, or any other unrecognised value, leaves none,
        // which getContainerMeta then reads back as 0.
        removeExtension(CONTAINER_META);
        if (meta == 1)
            addExtension(CONTAINER_META, "true");
        else if (meta == 2)
            addExtension(CONTAINER_META, "false");
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        if (_metaColumn != null)
            info.addAttribute(ATTR_METACOL, _metaColumn.getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, true);

        String metaName = info.getAttribute(ATTR_METACOL);
        Column metaColumn = getOwnerTable().getColumn(metaName);
        // The looked-up column is reconciled with the extension value: adapt mode drops or creates
        // the column to match, and otherwise any mismatch raises an invalid-mapping error.
        int containerMeta = getContainerMeta();
        if (adapt) {
            if (containerMeta == 2 && metaColumn != null) {
                // user explicitely marked as not having meta data, so remove
                Mappings.log("marked-no-meta", this,
                    ContainerFieldMapping.class);
                metaColumn = null;
            } else if (containerMeta == 1 && metaColumn == null) {
                // user explicitely marked as having meta data, so add
                Mappings.log("marked-meta", this, ContainerFieldMapping.class);
                if (metaName == null)
                    metaName = getName() + "_meta";
                metaColumn = createMetaColumn(metaName, getOwnerTable());
            }
        } else {
            // if marked non-adapting, make sure column exists
            if (containerMeta == 1 && metaName == null)
                throw Mappings.invalidMapping("marked-meta", this,
                    ContainerFieldMapping.class);
            if (containerMeta == 2 && metaName != null)
                throw Mappings.invalidMapping("marked-no-meta", this,
                    ContainerFieldMapping.class);
            // When not adapting, nothing will create the column, so a name that is mapped but not
            // found in the owner table is rejected.
            if (metaName != null && metaColumn == null)
                throw Mappings.invalidMapping("no-meta-col", this,
                    ContainerFieldMapping.class);
        }

        // Checked in both modes because 0 and 1 are written into this column with setInt.
        if (metaColumn != null && !metaColumn.isCompatible(Types.INTEGER, 0))
            throw Mappings.invalidMapping("bad-meta-col", this,
                ContainerFieldMapping.class);
        _metaColumn = metaColumn;
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_METACOL);
    }

    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add(CONTAINER_META);
    }

    public boolean map() {
        Column metaColumn = null;
        // Only an explicit "true" creates a column here; "false" and the default leave none, and
        // any previously resolved column is replaced.
        if (getContainerMeta() == 1)
            metaColumn = createMetaColumn(getName() + "_meta", getOwnerTable());
        _metaColumn = metaColumn;
        return true;
    }

    private Column createMetaColumn(String name, Table table) {
        DBDictionary dict = getDBDictionary();
        Column metaColumn = table.addColumn(dict.
            getValidColumnName(name, table));
        metaColumn.setType(dict.getJDBCType(1, false));
        return metaColumn;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        if (_metaColumn != null)
            _metaColumn.ref();
    }

    public void appendIsEmpty(SQLBuffer sql, Select sel, Joins joins) {
        // With a meta column the predicate reads "alias <> 0 AND 0 = (SELECT ...)", meaning the
        // field is non-null and has no rows. Without one, only the count test is used.
        if (_metaColumn != null)
            sql.append(sel.getColumnAlias(_metaColumn, joins)).append(" <> ").
                appendValue(ZERO, _metaColumn).
                append(" AND ");
        checkEmpty(sql, sel, joins, true);
    }

    public void appendIsNull(SQLBuffer sql, Select sel, Joins joins) {
        // COLUMN IS NULL
        if (_metaColumn != null)
            sql.append(sel.getColumnAlias(_metaColumn, joins)).append(" = ").
                appendValue(ZERO, _metaColumn);
        else
            checkEmpty(sql, sel, joins, true);
    }

    public void appendIsNotNull(SQLBuffer sql, Select sel, Joins joins) {
        if (_metaColumn != null)
            sql.append(sel.getColumnAlias(_metaColumn, joins)).append(" <> ").
                appendValue(ZERO, _metaColumn);
        else
            checkEmpty(sql, sel, joins, false);
    }

    /**
     * Checks if the field is empty if it doesn't have a meta data column.
     */
    private void checkEmpty(SQLBuffer sql, Select sel, Joins joins,
        boolean empty) {
        DBDictionary dict = getDBDictionary();
        // The count test is a correlated subquery, so the dictionary must report subselect support
        // first.
        dict.assertSupport(dict.supportsSubselect, "SupportsSubselect");

        // 0 = (SUBSELECT)
        if (empty)
            sql.append("0 = ");
        else
            sql.append("0 < ");

        // Each column in the subquery is qualified with the full table name, which keeps it apart
        // from the outer select's aliases.
        String fullTable = dict.getFullName(getTable(), false);
        sql.append("(SELECT COUNT(*) FROM ").append(fullTable).append(" WHERE ");

        // first foreign keys
        Column[] cols = getRefForeignKey().getColumns();
        Column[] pks = getRefForeignKey().getPrimaryKeyColumns();
        // count is shared across all three loops so " AND " comes before every condition except
        // the first. Example: two foreign key columns and one constant column give "t.c1 = a1 AND
        // t.c2 = a2 AND t.c3 = const".
        int count = 0;
        // Foreign key columns are paired by index with the primary key columns they reference, and
        // those are read through the outer select's aliases.
        for (int i = 0; i < cols.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(fullTable).append(".").append(cols[i]).append(" = ").
                append(sel.getColumnAlias(pks[i], joins));
        }

        // and constant columns
        cols = getRefForeignKey().getConstantColumns();
        for (int i = 0; i < cols.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(fullTable).append(".").append(cols[i]).append(" = ").
                appendValue(getRefForeignKey().getConstant(cols[i]), cols[i]);
        }
        // Constant primary key columns constrain the outer row rather than the subquery table.
        pks = getRefForeignKey().getConstantPrimaryKeyColumns();
        for (int i = 0; i < pks.length; i++, count++) {
            if (count > 0)
                sql.append(" AND ");
            sql.append(sel.getColumnAlias(pks[i], joins)).append(" = ").
                appendValue(getRefForeignKey().getPrimaryKeyConstant(pks[i]),
                    pks[i]);
        }
        sql.append(")");
    }

    public Joins join(Joins joins) {
        return super.join(joins, true);
    }

    public boolean supportsSelect(Select sel, int type, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // Type 3 needs a meta column whose table the select already includes. Type 4 needs only a
        // meta column. Any other type is unsupported.
        if (type == 3)
            return _metaColumn != null
                && sel.isSelected(_metaColumn.getTable());
        if (type == 4)
            return _metaColumn != null;
        return false;
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        if (_metaColumn != null) {
            sel.select(_metaColumn);
            // Returns 1 after adding the meta column, and -1 when there is nothing to select.
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // Loading does nothing unless the result holds the meta column. A nonzero value leaves the
        // field for other loading, and only 0 sets it to null.
        if (_metaColumn != null && res.contains(_metaColumn)) {
            if (res.getInt(_metaColumn) == 0)
                sm.storeObject(getIndex(), null);
        }
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Insert and update differ only in the action code passed to getRow; both record whether
        // the current field value is null.
        updateMetaColumn(sm, rm, 1,
            sm.fetchObject(getIndex()));
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        updateMetaColumn(sm, rm, 0,
            sm.fetchObject(getIndex()));
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Nulling an embedded owner records the field as null through the update action code.
        updateMetaColumn(sm, rm, 0, null);
    }

    private void updateMetaColumn(KodoStateManager sm, RowManager rm,
        int action, Object val) throws SQLException {
        if (_metaColumn == null)
            return;

        Row row = rm.getRow(getOwnerTable(), action, sm, true);
        // Only null versus non-null is recorded, so an empty but non-null container still writes
        // 1, which is why appendIsEmpty also needs the count subselect.
        if (val == null)
            row.setInt(_metaColumn, 0);
        else
            row.setInt(_metaColumn, 1);
    }
}
