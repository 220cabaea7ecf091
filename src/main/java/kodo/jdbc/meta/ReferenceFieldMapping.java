package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.runtime.StateManagerImpl;

/**
 * Base class for field mappings whose data may live in a table of its own,
 * joined to the owner's table by a reference foreign key from that table
 * to the owner's primary key (mapping data attributes <code>table</code>,
 * <code>ref-column.*</code> and <code>ref-constant.*</code>).
 */
public abstract class ReferenceFieldMapping
    extends AbstractFieldMapping {

    static final String ATTR_TABLE = "table";
    static final String ATTR_REFCOL = "ref-column";
    static final String ATTR_REFCONST = "ref-constant";

    private ForeignKey _refFK = null;

    public ReferenceFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The foreign key from the field's table to the owner's table, or null
     * if the field is in the owner's table.
     */
    public ForeignKey getRefForeignKey() {
        return _refFK;
    }

    public void setRefForeignKey(ForeignKey fk) {
        _refFK = fk;
    }

    public Table getTable() {
        return (_refFK == null) ? getOwnerTable() : _refFK.getTable();
    }

    public void toMappingInfo(MappingInfo info) {
        // Nothing is written when the field is in the owner's table.
        if (_refFK == null)
            return;
        info.addAttribute(ATTR_TABLE, getDBDictionary().getFullName
            (_refFK.getTable(), true));
        Mappings.setForeignKey(info, "ref", _refFK);
    }

    /**
     * Read the reference foreign key, if the data names a table.
     *
     * @param required whether the field must have a table of its own
     */
    protected void fromMappingInfo(MappingInfo info, boolean adapt,
        boolean required) {
        super.fromMappingInfo(info, adapt);
        // Cleared first, so no foreign key is kept when the data names no table or the read
        // throws.
        _refFK = null;
        String name = info.getAttribute(ATTR_TABLE);
        if (name == null && !required)
            return;

        // When a table is required but none is named, name is null and the message below is raised
        // with a null name.
        Table table = (name == null) ? null
            : getMappingRepository().getSchemaGroup().findTable(name);
        if (table == null)
            throw Mappings.invalidMapping("no-ref-table", this,
                ReferenceFieldMapping.class, new Object[]{ name });
        ForeignKey fk = Mappings.getForeignKey(this, info, "ref", table,
            getOwnerTable());
        // The delete action is copied onto a read foreign key only when adapting.
        if (adapt && getRefDeleteAction() != 0) {
            fk.setDeleteAction(getRefDeleteAction());
            fk.setDeferred(isRefDeleteActionDeferred());
        }
        _refFK = fk;
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_TABLE);
        attrs.add(ATTR_REFCOL);
        attrs.add(ATTR_REFCONST);
    }

    /**
     * Add to the given table columns and a foreign key to the owner's
     * primary key, and use it as reference foreign key.
     */
    protected ForeignKey createRefForeignKey(Table table) {
        Table owner = getOwnerTable();
        Column[] pks = getNonVirtualOwner().getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();
        // The key is named after the table plus "_ref", as made valid by the dictionary.
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName
            (table.getName() + "_ref", table, owner));
        // One column per owner primary key column, with the same type, size and decimal digits, so
        // each pair can be joined.
        for (int i = 0; i < pks.length; i++) {
            Column col = table.addColumn(dict.getValidColumnName
                (pks[i].getName(), table));
            col.setType(pks[i].getType());
            col.setSize(pks[i].getSize());
            col.setDecimalDigits(pks[i].getDecimalDigits());
            fk.join(col, pks[i]);
        }
        if (getRefDeleteAction() != 0) {
            fk.setDeleteAction(getRefDeleteAction());
            fk.setDeferred(isRefDeleteActionDeferred());
        }
        // The index name also uses the table name plus "_ref".
        Mappings.checkIndex(this, table.getName() + "_ref", getRefIndexed(),
            fk.getColumns(), Mappings.TRUE);
        _refFK = fk;
        return fk;
    }

    public void refSchemaComponents() {
        if (_refFK != null) {
            _refFK.ref();
            _refFK.refColumns();
        }
    }

    /**
     * Join from the owner's table to the field's table.
     */
    protected Joins join(Joins joins, boolean toMany) {
        return (_refFK == null) ? joins : joins.join(_refFK, true, toMany);
    }

    /**
     * The joins to select the field's columns with its owner, or null if
     * they are in the owner's table.
     */
    protected Joins getRefJoins(Select sel) {
        // An outer join, so an owner without a row in the field's table is still selected.
        return (_refFK == null) ? null
            : sel.newJoins().outerJoin(_refFK, true, false);
    }

    /**
     * The row of the field's table for the given instance, with the
     * reference to it set or required. For fields of embedded objects the
     * row is that of the embedding instance.
     *
     * @param owner whether <code>sm</code> already is the instance that
     * embeds the object holding this field
     */
    protected Row getJoinedRow(RowManager rm, int action, KodoStateManager sm,
        boolean owner)
        throws SQLException {
        // Counts how many embedding levels to climb; when sm already is the embedding instance,
        // one level fewer.
        int levels = (owner) ? -1 : 0;
        // A field of an object embedded in an embedded object gives two levels, or one when owner
        // is true.
        for (ClassMapping m = getOwnerMapping(); m != null
            && m.getEmbeddingMapping() != null; levels++)
            m = m.getEmbeddingMapping().getOwnerMapping();
        // The climb stops early at a state manager that is not embedded.
        for (; levels > 0 && sm != null && sm.isEmbedded(); levels--)
            sm = ((StateManagerImpl) sm).getOwner();
        // A missing instance yields no row.
        if (sm == null || action != 2 && sm.isDeleted())
            return null;

        Row row = rm.getRow(getTable(), action, sm, true);
        // An insert writes the owner's key into the reference columns; other actions use them as
        // conditions.
        if (_refFK != null) {
            if (action == Row.ACTION_INSERT)
                setRefForeignKey(sm, row);
            else
                whereRefForeignKey(sm, row);
        }
        return row;
    }

    /**
     * Set the reference columns of the row to the key of the given owner,
     * or to null.
     */
    protected void setRefForeignKey(KodoStateManager sm, Row row)
        throws SQLException {
        row.setForeignKey(_refFK, sm);
    }

    protected void whereRefForeignKey(KodoStateManager sm, Row row)
        throws SQLException {
        row.whereForeignKey(_refFK, sm);
    }

    /**
     * Restrict the select to the rows of the field's table that belong to
     * the given owner.
     */
    protected void wherePrimaryKey(Select sel, KodoStateManager sm) {
        ClassMapping owner = getNonVirtualOwner();
        if (_refFK == null) {
            // Without a reference foreign key the owner's own primary key selects the row.
            sel.wherePrimaryKey(sm.getObjectId(), owner);
            return;
        }

        Column[] cols = _refFK.getColumns();
        // A single object for one column, else an array with one value per column.
        Object vals = owner.getDataStoreValue(sm.getPersistenceCapable(),
            _refFK.getPrimaryKeyColumns());
        SQLBuffer sql = new SQLBuffer(getDBDictionary());
        for (int i = 0; i < cols.length; i++) {
            if (i > 0)
                sql.append(" AND ");
            // For two columns this gives "A = x AND B = y", using the columns' aliases in the
            // select.
            sql.append(sel.getColumnAlias(cols[i])).append(" = ").appendValue
                ((cols.length == 1) ? vals : ((Object[]) vals)[i], cols[i]);
        }
        // Constant columns of the foreign key add fixed conditions after the key columns.
        cols = _refFK.getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            sql.append(" AND ").append(sel.getColumnAlias(cols[i])).
                append(" = ").appendValue(_refFK.getConstant(cols[i]),
                cols[i]);
        sel.where(sql);
    }

    /**
     * Delete the row of the field's table, if it has one.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // A field in the owner's table has no row of its own to delete.
        if (_refFK != null)
            getJoinedRow(rm, Row.ACTION_DELETE, sm, false);
    }
}
