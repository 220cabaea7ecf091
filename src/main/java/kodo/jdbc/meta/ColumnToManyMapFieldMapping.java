/*
 * Stores a map whose values are persistent objects in a table where each row holds a key column
 * and a foreign key to the element class's table, along with the owner reference managed by the
 * superclass. Both fromMappingInfo and map() accept only fields whose element type code is 15.
 * fromMappingInfo checks an existing key column and foreign key, while map() creates the key
 * column and one value column for each primary-key column of the element table. Loading selects
 * the key and joins through the foreign key to load the element objects. Writes resolve each value
 * to its state manager to fill the foreign key columns. Tracked updates run as in-place updates
 * only when the foreign key has no delete action.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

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
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Base class for map mapping types that store a key column and a
 * foreign key to the element table in the map table.
 *
 * @nojavadoc
 */
public abstract class ColumnToManyMapFieldMapping
    extends AbstractMapFieldMapping {

    static final String ATTR_VALCONST = "value-constant";

    /**
     * A one-element array so getKeyColumns can return it as-is and Mappings.checkIndex can take
     * it.
     */
    private final Column[] _keyColumn = new Column[1];
    /**
     * Null until map() or fromMappingInfo sets it. getColumns, joinRelation, getDataStoreValue and
     * refSchemaComponents all dereference it.
     */
    private ForeignKey _fk = null;

    /**
     * Constructor.
     */
    public ColumnToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Return the key column.
     */
    public Column getKeyColumn() {
        return _keyColumn[0];
    }

    /**
     * Set the key column.
     */
    public void setKeyColumn(Column col) {
        _keyColumn[0] = col;
    }


    /**
     * Return the foreign key linking the element table with the key table.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * Set the foreign key linking the element table with the key table.
     */
    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * The data store type of the key.
     */
    protected int getKeyDataStoreTypeCode() {
        return getKeyTypeCode();
    }

    protected int getKeyJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getKeyDataStoreTypeCode(),
            getKeySize() == -1);
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute("key-column", _keyColumn[0].getName());
        // The foreign key is written under the "value" prefix, which is the same prefix
        // fromMappingInfo passes to Mappings.getForeignKey when reading it back.
        Mappings.setForeignKey(info, "value", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The element type code check runs before the superclass is called, so an unsuitable field
        // is rejected without any other validation.
        if (getElementTypeCode() != 15)
            throw Mappings.invalidMapping("not-nmany-map", this,
                ColumnToManyMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        Column keyColumn = table.getColumn
            (info.getAttribute("key-column"));
        if (keyColumn == null || !keyColumn.isCompatible(
            getKeyJDBCType(), getKeySize()))
            throw Mappings.invalidMapping("bad-key-col", this,
                ColumnToManyMapFieldMapping.class);
        // The foreign key is resolved from this field's table to the table of the element class
        // mapping.
        Table toTable = getElementTypeMapping().getTable();
        ForeignKey fk = Mappings.getForeignKey(this, info, "value",
            table, toTable);
        _keyColumn[0] = keyColumn;
        _fk = fk;

        if (adapt) {
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _keyColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);

            // The element delete action and its deferred flag are copied onto the foreign key only
            // when the action is non-zero, and only while adapting.
            if (getElementDeleteAction() != 0) {
                _fk.setDeleteAction(getElementDeleteAction());
                _fk.setDeferred(isElementDeleteActionDeferred());
            }
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add("value-column");
        attrs.add(ATTR_VALCONST);
    }

    public boolean map() {
        // Returns false without creating anything when the element type code is not 15 or the
        // superclass cannot map.
        if (getElementTypeCode() != 15)
            return false;
        else if (!super.map())
            return false;

        // create key column and foreign key to the element table
        Table table = getTable();
        Column keyColumn = Mappings.createColumn(this, "key",
            getKeyJDBCType(), getKeySize(), table);
        ClassMapping relMapping = getElementTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();
        ForeignKey fk = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_value", table, relMapping.getTable()));
        // Mirrors each primary-key column of the element table with a local column that has the
        // same type, size and decimal digits, named with "_value" appended and made valid by the
        // dictionary. Example: element key columns ID and VER give ID_value and VER_value, each
        // joined to its source.
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(
                pkCols[i].getName() + "_value", table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }

        // foreign key delete action
        int deleteAction = getElementDeleteAction();
        // The delete action is applied only when non-zero, but the deferred flag is always set
        // here, unlike in fromMappingInfo.
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);

        // delete deferred
        fk.setDeferred(isElementDeleteActionDeferred());

        _keyColumn[0] = keyColumn;
        _fk = fk;

        // The key index check uses FALSE mode and the value check uses TRUE.
        Mappings.checkIndex(this, "key", getKeyIndexed(),
            _keyColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "value", getElementIndexed(),
            _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyColumn[0].ref();
        // Marks the key column, the foreign key itself and its local columns as in use.
        _fk.ref();
        _fk.refColumns();
    }

    /**
     * The value columns of this mapping are the foreign key's local columns.
     */
    public Column[] getColumns() {
        return _fk.getColumns();
    }

    public Column[] getKeyColumns() {
        return _keyColumn;
    }

    public Joins joinRelation(Joins joins) {
        return joins.joinRelation(getName(), _fk, false, false);
    }

    /**
     * Turns an element object into the values for the primary-key columns that the foreign key
     * targets, by delegating to the element class mapping.
     */
    public Object getDataStoreValue(Object val) {
        return getElementTypeMapping().getDataStoreValue(val,
            _fk.getPrimaryKeyColumns());
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // Loads the element object through the joins to its table rather than reading it from a
        // column of this table.
        return res.load(getElementTypeMapping(), store, fetch, joins);
    }

    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, boolean lrs)
        throws SQLException {
        Select sel = new Select(store.getConfiguration());
        sel.setLRS(lrs);
        sel.select(_keyColumn[0]);
        super.wherePrimaryKey(sel, sm);
        // Joins through the foreign key so the element object's data is selected in the same query
        // as the key, using the caller's eagerMode.
        Joins joins = joinRelation(sel.newJoins());
        sel.select(getElementTypeMapping(), 3, store,
            fetch, eagerMode, joins);
        return new Result[]{sel.execute(store, fetch)};
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        // Same element select as in getResults, but with eager mode 0 whatever the caller
        // requested.
        sel.select(getElementTypeMapping(), 3, store,
            fetch, 0, joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        sel.select(_keyColumn[0], joins);
    }

    public void insert(KodoStateManager sm, RowManager rm) throws SQLException {
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    /**
     * Perform insert for map
     */
    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        if (map == null || map.size() <= 0)
            return;

        // One row is reused for every entry, with the owner reference set once. Each value is
        // resolved through the persistence manager to its state manager, which fills the foreign
        // key columns.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        KodoPersistenceManagerSPI pm =
            (KodoPersistenceManagerSPI) sm.getPersistenceManager();
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            row.setObject(_keyColumn[0], getKeyDataStoreValue(entry.getKey()),
                getKeyDataStoreTypeCode(), null);
            row.setForeignKey(_fk, pm.getStateManager(entry.getValue()));
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // The tracker is used only when the map is a proxy owned by this state manager at this
        // field index; any other map takes the delete-and-reinsert path below.
        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        if (ct == null || !ct.isTracking()) {
            // if not tracking changes, do basic delete and re-insert
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        Collection change = ct.getChanged();
        // A changed entry is updated in place only when the foreign key has ACTION_NONE; otherwise
        // it is deleted and inserted again. Example: key k changed with ACTION_NONE gives one
        // UPDATE of the foreign key where the owner and k match. With any other action, it gives a
        // DELETE for k followed by an INSERT of k with its current value.
        boolean canChange = _fk.getDeleteAction() == ForeignKey.ACTION_NONE;
        KodoPersistenceManagerSPI pm =
            (KodoPersistenceManagerSPI) sm.getPersistenceManager();

        // operations run in change, remove, add order

        // change
        Object key;
        if (change.size() > 0 && canChange) {
            Row changeRow = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                key = itr.next();
                changeRow.setForeignKey(_fk, pm.getStateManager(map.get(key)));
                changeRow.whereObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(changeRow);
            }
        }

        // remove (if values cannot be changed in place, also delete
        // all those changed)
        Collection rem = ct.getRemoved();
        // The delete row is built whenever there are removed keys, or changed keys that cannot be
        // updated in place. The same row is used first for removed keys and then for those changed
        // keys.
        if (rem.size() > 0 || (!canChange && change.size() > 0)) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereObject(_keyColumn[0], getKeyDataStoreValue
                    (itr.next()), getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(delRow);
            }

            if (!canChange) {
                // this is essentially a remove and then the obj that was 
                // removed is added back, so we want to delete it
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    delRow.whereObject(_keyColumn[0], getKeyDataStoreValue
                        (itr.next()), getKeyDataStoreTypeCode(), null);
                    rm.flushSecondaryRow(delRow);
                }
            }
        }

        // add
        Collection add = ct.getAdded();
        // The insert row writes added keys and, when in-place change is not allowed, writes
        // changed keys again, taking their current values from the map.
        if (add.size() > 0 || (!canChange && change.size() > 0)) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                key = itr.next();
                addRow.setObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                addRow.setForeignKey(_fk, pm.getStateManager(map.get(key)));
                rm.flushSecondaryRow(addRow);
            }

            // this is essentially a remove and then the obj that was 
            // removed is added back, so we want to add it
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    key = itr.next();
                    addRow.setObject(_keyColumn[0], getKeyDataStoreValue(key),
                        getKeyDataStoreTypeCode(), null);
                    addRow.setForeignKey(_fk, pm.getStateManager(map.get(key)));
                    rm.flushSecondaryRow(addRow);
                }
            }
        }
    }

    /**
     * Removes every row for the owner with one statement. update relies on this when no change
     * tracker is available.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // delete by a basic sql constraint
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // When the embedded owner is nulled or deleted, its map rows are cleared after the
        // superclass handling.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
