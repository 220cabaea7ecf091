/*
 * Maps a Map field to a secondary table whose keys must pass a key-type check and whose values are
 * simple values. Each entry becomes one row holding the owner reference, foreign-key columns
 * pointing at the key object's primary key, and one value column. map() builds these schema parts
 * and fromMappingInfo resolves them from existing mapping info; one of the two must run before the
 * field and column accessors are used. insert, update and delete write rows through the
 * RowManager. getResults reads values and key objects with one joined select.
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
 * Abstract map mapping for many-to-one reference (key) and a
 * simple (non-persistent) value column.
 *
 */
public abstract class ManyToColumnMapFieldMapping
    extends AbstractMapFieldMapping {

    static final String ATTR_KEYCONST = "key-constant";

    /**
     * A one-element array, so getColumns can return it directly and checkIndex can take it as a
     * column array. Its slot is null until map or fromMappingInfo fills it.
     */
    private final Column[] _valueColumn = new Column[1];
    /**
     * Null until map or fromMappingInfo runs; every key-side method dereferences it.
     */
    private ForeignKey _fk = null;

    public ManyToColumnMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Foreign key joining this field's table to the key's table.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    public void setForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * Value column.
     */
    public Column getValueColumn() {
        return _valueColumn[0];
    }

    public void setValueColumn(Column col) {
        _valueColumn[0] = col;
    }

    /**
     * Map values are stored using the element type code.
     */
    protected int getDataStoreTypeCode() {
        return getElementTypeCode();
    }

    /**
     * The second argument is true exactly when the element size is -1.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getDataStoreTypeCode(),
            getElementSize() == -1);
    }

    /**
     * Writes the key foreign key under the "key" prefix and the value column by name; fails if the
     * value column is not yet set.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "key", _fk);
        info.addAttribute("value-column", _valueColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // key must be a persistent type
        if (getKeyTypeCode() != 15)
            throw Mappings.invalidMapping("not-manyn-map", this,
                ManyToColumnMapFieldMapping.class);

        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        // A missing attribute or column, or a column that does not fit the JDBC type and element
        // size, is rejected with "bad-value-col".
        Column valueColumn = table.getColumn(info.getAttribute("value-column"));
        if (valueColumn == null
            || !valueColumn.isCompatible(getJDBCType(), getElementSize()))
            throw Mappings.invalidMapping("bad-value-col", this,
                ManyToColumnMapFieldMapping.class);

        // The foreign key goes from this field's table to the key class's table.
        Table toTable = getKeyTypeMapping().getTable();
        ForeignKey fk = Mappings.getForeignKey(this, info, "key", table,
            toTable);

        // The fields are assigned only after the value-column check and the foreign-key lookup
        // have returned.
        _valueColumn[0] = valueColumn;
        _fk = fk;

        // Only when adapting: index checks use DEFAULT, and the delete action and its deferred
        // flag are applied only when the delete action is nonzero.
        if (adapt) {
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _valueColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _fk.getColumns(), Mappings.DEFAULT);

            if (getKeyDeleteAction() != 0) {
                _fk.setDeleteAction(getKeyDeleteAction());
                _fk.setDeferred(isKeyDeleteActionDeferred());
            }
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add("key-constant");
        attrs.add("value-column");
    }

    public boolean map() {
        // key must be a persistent type
        if (getKeyTypeCode() != 15)
            return false;

        if (!super.map())
            return false;

        Table table = getTable();
        Column valueColumn = Mappings.createColumn(this, "value",
            getJDBCType(), getElementSize(), table);

        ClassMapping relMapping = getKeyTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();

        // The name is the field name plus "_key", checked by the dictionary against both tables.
        // For example, field "prices" is proposed as "prices_key".
        ForeignKey fk = table.addForeignKey(
            dict.getValidForeignKeyName(getName() + "_key", table,
            relMapping.getTable()));
        Column col;

        // Adds one column per key-class primary-key column, named after it with "_key" and copying
        // its type, size and decimal digits. For example, PK columns ID and VER are proposed as
        // ID_key and VER_key.
        for (int i = 0; i < pkCols.length; i++) {
            col = table.addColumn(dict.getValidColumnName
                (pkCols[i].getName() + "_key", table));
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            fk.join(col, pkCols[i]);
        }
        int deleteAction = getKeyDeleteAction();
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        // Unlike fromMappingInfo, the deferred flag is set here even when the delete action is
        // zero.
        fk.setDeferred(isKeyDeleteActionDeferred());

        _fk = fk;
        _valueColumn[0] = valueColumn;

        // New mappings pass FALSE as the default for the value index and TRUE for the key columns;
        // fromMappingInfo passes DEFAULT for both.
        Mappings.checkIndex(this, "value", getElementIndexed(),
            _valueColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "key", getKeyIndexed(),
            _fk.getColumns(), Mappings.TRUE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Requires map or fromMappingInfo to have run first, since both fields are dereferenced.
        _valueColumn[0].ref();
        _fk.ref();
        _fk.refColumns();
    }

    public Column[] getColumns() {
        // Returns the backing array itself, not a copy.
        return _valueColumn;
    }

    public Column[] getKeyColumns() {
        return _fk.getColumns();
    }

    public Joins joinKeyRelation(Joins joins) {
        return joins.joinRelation(getName(), _fk, false, false);
    }

    public Object getKeyDataStoreValue(Object val) {
        // Converts a key object to its data-store form using the primary-key columns that the
        // foreign key references.
        return getKeyTypeMapping().
            getDataStoreValue(val,_fk.getPrimaryKeyColumns());
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.load(getKeyTypeMapping(), store, fetch, joins);
    }

    /**
     * Runs one select that reads the value column and the key object's columns through the key
     * join, limited to the owner's primary key, and returns exactly one Result.
     */
    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, boolean lrs)
        throws SQLException {
        Select sel = new Select(store.getConfiguration());
        sel.setLRS(lrs);
        sel.select(_valueColumn[0]);
        super.wherePrimaryKey(sel, sm);
        Joins joins = joinKeyRelation(sel.newJoins());
        sel.select(getKeyTypeMapping(), 3, store, fetch,
            eagerMode, joins);
        return new Result[]{ sel.execute(store, fetch) };
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        sel.select(_valueColumn[0], joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        // Passes eager mode 0 here, while getResults passes the caller's eagerMode.
        sel.select(getKeyTypeMapping(), 3, store, fetch, 0,
            joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() <= 0)
            return;

        // A single insert row is reused: the owner reference is set once, the value and key are
        // overwritten for each entry, and the row is flushed each time. A map of 3 entries gives 3
        // flushes.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);

        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();
        Map.Entry entry;
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            row.setObject(_valueColumn[0], getDataStoreValue(entry.getValue()),
                getDataStoreTypeCode(), null);
            row.setForeignKey(_fk, pm.getStateManager(entry.getKey()));
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        // if tracking changes, update only modified elements
        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // Only a proxy owned by this state manager at this field index supplies a change tracker;
        // any other map is handled as untracked.
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        // Without active tracking, every row for the owner is deleted and the whole current map is
        // inserted again.
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            sm.getPersistenceManager();

        // delete deleted keys
        Collection rem = ct.getRemoved();
        // Removed keys share one delete row; the owner condition is set once and the key condition
        // is replaced before each flush.
        if (rem.size() > 0) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereForeignKey(_fk, pm.getStateManager(itr.next()));
                rm.flushSecondaryRow(delRow);
            }
        }

        // insert any new keys
        Collection add = ct.getAdded();
        Object key;
        // Values for added keys are looked up in the current map.
        if (add.size() > 0) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                key = itr.next();
                addRow.setForeignKey(_fk, pm.getStateManager(key));
                addRow.setObject(_valueColumn[0], getDataStoreValue(map.get(key)),
                    getDataStoreTypeCode(), null);
                rm.flushSecondaryRow(addRow);
            }
        }

        // update changed values
        Collection change = ct.getChanged();
        // Changed keys update only the value column, matching rows by owner and key.
        if (change.size() > 0) {
            Row changeRow = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                key = itr.next();
                changeRow.setObject(_valueColumn[0],
                    getDataStoreValue(map.get(key)),
                    getDataStoreTypeCode(), null);
                changeRow.whereForeignKey(_fk, pm.getStateManager(key));
                rm.flushSecondaryRow(changeRow);
            }
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Removes every row in the table for this owner in one call, whatever the map holds.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // After the superclass handling, embedded nulling and deletion also remove this field's
        // secondary rows.
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }
}
