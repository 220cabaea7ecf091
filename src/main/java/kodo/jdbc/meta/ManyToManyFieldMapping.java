package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Mapping of a collection or array of persistent objects to a join table
 * holding a reference to the owner and a foreign key to the element
 * (mapping data attributes <code>element-column.*</code> and
 * <code>element-constant.*</code>). A field whose inverse owner is such a
 * field shares its join table and writes no rows.
 */
public class ManyToManyFieldMapping
    extends AbstractCollectionFieldMapping {

    public static final String TYPE = "many-many";

    private ForeignKey _fk = null;

    public ManyToManyFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Whether the table looks like a join table: two foreign keys that
     * hold all of its columns.
     */
    public static boolean isJoinTable(Table table, ReverseMappingTool tool) {
        ForeignKey[] fks = table.getForeignKeys();
        if (fks.length != 2)
            return false;
        Column[] cols = table.getColumns();
        // Every column must belong to one of the two keys. An extra column, such as an order
        // column, makes the table not a join table.
        for (int i = 0; i < cols.length; i++)
            if (!fks[0].containsColumn(cols[i])
                && !fks[1].containsColumn(cols[i]))
                return false;
        return true;
    }

    /**
     * The foreign key from the join table to the element table.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "element", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (getElementTypeCode() != 15)
            throw Mappings.invalidMapping("not-fco-coll", this,
                ManyToManyFieldMapping.class);
        super.fromMappingInfo(info, adapt, true);
        _fk = Mappings.getForeignKey(this, info, "element", getTable(),
            getElementTypeMapping().getTable());
        if (adapt) {
            Mappings.checkIndex(this, getName() + "_element",
                getElementIndexed(), _fk.getColumns(), Mappings.DEFAULT);
            // A delete action of 0 leaves the key's action as it is.
            if (getElementDeleteAction() != 0) {
                _fk.setDeleteAction(getElementDeleteAction());
                _fk.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("element-column");
        attrs.add("element-constant");
    }

    public boolean map() {
        // Returns false before any table or key is created.
        if ((getTypeCode() != 11 && getTypeCode() != 12)
            || getElementTypeCode() != 15
            || isPCObjectRelation(getElementTypeMapping(), 15))
            return false;
        FieldMapping inverse = getInverseOwnerMapping();
        // An inverse owner of another mapping type has no join table to share.
        if (inverse != null && !(inverse instanceof ManyToManyFieldMapping))
            return false;

        boolean order = getTypeCode() == 11
            || java.util.List.class.isAssignableFrom(getType());
        Table owner = getOwnerTable();
        DBDictionary dict = getDBDictionary();
        // The inverse side reuses the owner's table without order, and the keys swap roles. The
        // owner's element key becomes this side's reference key, and the owner's reference key
        // becomes this side's element key.
        if (inverse != null) {
            ManyToManyFieldMapping mm = (ManyToManyFieldMapping) inverse;
            if (!super.map(mm.getTable(), false))
                return false;
            setRefForeignKey(mm.getForeignKey());
            _fk = mm.getRefForeignKey();
            return true;
        }

        String name = owner.getName();
        // The name is the first five characters of the owner table plus the field name. For
        // example, owner CUSTOMER and field orders give CUSTO_orders, which the dictionary then
        // makes valid.
        name = name.substring(0, Math.min(name.length(), 5)) + "_" + getName();
        Table table = owner.getSchema().addTable(dict.getValidTableName
            (name, owner.getSchema()));
        if (!super.map(table, order))
            return false;
        createRefForeignKey(table);

        ClassMapping rel = getElementTypeMapping();
        Column[] pks = rel.getPrimaryKeyColumns();
        _fk = table.addForeignKey(dict.getValidForeignKeyName(getName()
            + "_element", table, rel.getTable()));
        // One element column per element primary key column, named with _element appended. It
        // copies type, size and decimal digits so the foreign key joins matching columns.
        for (int i = 0; i < pks.length; i++) {
            Column col = table.addColumn(dict.getValidColumnName
                (pks[i].getName() + "_element", table));
            col.setType(pks[i].getType());
            col.setSize(pks[i].getSize());
            col.setDecimalDigits(pks[i].getDecimalDigits());
            _fk.join(col, pks[i]);
        }
        if (getElementDeleteAction() != 0) {
            _fk.setDeleteAction(getElementDeleteAction());
            _fk.setDeferred(isElementDeleteActionDeferred());
        }
        // map() checks with Mappings.TRUE; fromMappingInfo uses Mappings.DEFAULT.
        Mappings.checkIndex(this, getName() + "_element",
            getElementIndexed(), _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _fk.ref();
        _fk.refColumns();
    }

    public Column[] getColumns() {
        return _fk.getColumns();
    }

    public Object getDataStoreValue(Object val) {
        return getElementTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public Joins joinRelation(Joins joins) {
        return joins.joinRelation(getName(), _fk, false, false);
    }

    protected void selectProjection(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, Joins joins) {
        sel.select(getElementTypeMapping(), 3, store, fetch, eagerMode,
            joins);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.load(getElementTypeMapping(), store, fetch, joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // Only the owning side writes join rows; the inverse shares the same table.
        if (getInverseOwner() == null)
            insert(sm, rm, sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        Collection coll = (getTypeCode() == 11) ? toCollection(vals)
            : (Collection) vals;
        // A null or empty value writes no rows.
        if (coll == null || coll.isEmpty())
            return;
        // One secondary row is reused. The owner reference is set once, then each element
        // overwrites the element key and order before the row is flushed.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        setRefForeignKey(sm, row);
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++)
            addRow(sm, rm, row, itr.next(), idx);
    }

    private void addRow(KodoStateManager sm, RowManager rm, Row row,
        Object elem, int idx)
        throws SQLException {
        KodoPersistenceManager pm = sm.getPersistenceManager();
        row.setForeignKey(_fk, pm.getStateManager(elem));
        // The order column holds the element's position, starting at 0 on insert.
        if (getOrderColumn() != null)
            row.setInt(getOrderColumn(), idx);
        rm.flushSecondaryRow(row);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        if (getInverseOwner() != null)
            return;

        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // A proxy owned by another instance or field cannot describe this field's changes.
        if (obj instanceof Proxy && Proxies.isOwner((Proxy) obj, sm,
            getIndex()))
            ct = ((Proxy) obj).getChangeTracker();
        // Without a tracking change tracker, all join rows are deleted and rewritten.
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, obj);
            return;
        }

        KodoPersistenceManager pm = sm.getPersistenceManager();
        Collection rem = ct.getRemoved();
        if (!rem.isEmpty()) {
            // Removals are flushed before additions, so an element found in both lists ends with a
            // row.
            Row row = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            whereRefForeignKey(sm, row);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                row.whereForeignKey(_fk, pm.getStateManager(itr.next()));
                rm.flushSecondaryRow(row);
            }
        }
        Collection add = ct.getAdded();
        if (!add.isEmpty()) {
            Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            setRefForeignKey(sm, row);
            // New rows continue from the tracker's next sequence. Next sequence 3 with two added
            // gives 3 and 4, and 5 is stored back, but only when there is an order column.
            int seq = ct.getNextSequence();
            for (Iterator itr = add.iterator(); itr.hasNext(); seq++)
                addRow(sm, rm, row, itr.next(), seq);
            if (getOrderColumn() != null)
                ct.setNextSequence(seq);
        }
    }

    /**
     * Delete the join rows of the owner, also when the field is the
     * inverse, so that no row refers to a deleted instance.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        // Join rows go with the nulled embedded columns, after the superclass step.
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
