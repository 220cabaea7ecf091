/*
 * Stores a map field in a secondary table where each entry is one row holding a key column and a
 * value column, linked to the owning object through the reference foreign key managed by the
 * superclass. The two columns come either from stored mapping info, which fromMappingInfo checks
 * against the key and element JDBC types, or from map(), which creates them; toMappingInfo writes
 * their names back. Reads select both columns filtered by the owner's primary key. Writes go
 * through the RowManager; update uses the proxy's change tracker when it has one, and otherwise
 * deletes every row and re-inserts all entries.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Base class for map mapping types that store each key and value
 * in a column of a secondary table.
 *
 * @nojavadoc
 */
public abstract class ColumnMapFieldMapping
    extends AbstractMapFieldMapping {

    /**
     * One-element arrays, so that getKeyColumns and getColumns can return the column as a Column[]
     * and Mappings.checkIndex can take it directly; the getters and setters work on slot 0.
     */
    private final Column[] _keyColumn = new Column[1];
    private final Column[] _valueColumn = new Column[1];

    /**
     * Constructor.
     */
    public ColumnMapFieldMapping(FieldMetaData meta) {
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
     * Return the column corresponding to values in the map.
     */
    public Column getValueColumn() {
        return _valueColumn[0];
    }

    /**
     * Set the column for values in the map
     */
    public void setValueColumn(Column col) {
        _valueColumn[0] = col;
    }

    /**
     * The data store type of the value is based on the element
     * type, not the map type.
     */
    protected int getDataStoreTypeCode() {
        // Each row stores a single map value, so the type code comes from the map's element type;
        // getJDBCType and the row writes in insert and update depend on this.
        return getElementTypeCode();
    }

    /**
     * Used both when map() creates the value column and when fromMappingInfo checks an existing
     * one, so both paths expect the same column type.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getDataStoreTypeCode(),
            getElementSize() == -1);
    }

    /**
     * The data store type of the key.
     */
    protected int getKeyDataStoreTypeCode() {
        return getKeyTypeCode();
    }

    /**
     * Used in the same two places for the key column: creation in map() and the compatibility
     * check in fromMappingInfo.
     */
    protected int getKeyJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getKeyDataStoreTypeCode(),
            getKeySize() == -1);
    }

    /**
     * Both columns must already be set by map() or fromMappingInfo; otherwise getName is called on
     * null. The attribute names match the ones fromMappingInfo reads and addMappingInfoAttributes
     * declares.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute("key-column", _keyColumn[0].getName());
        info.addAttribute("value-column", _valueColumn[0].getName());
    }

    /**
     * A column that is missing from the table, or whose type or size does not fit, fails with
     * invalidMapping before either field is assigned. A failed call therefore leaves the
     * previously mapped columns in place.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);

        Table table = getTable();
        Column keyColumn = table.getColumn
            (info.getAttribute("key-column"));
        if (keyColumn == null || !keyColumn.isCompatible(
            getKeyJDBCType(), getKeySize()))
            throw Mappings.invalidMapping("bad-key-col", this,
                ColumnMapFieldMapping.class);
        Column valueColumn = table.getColumn
            (info.getAttribute("value-column"));
        if (valueColumn == null || !valueColumn.isCompatible
            (getJDBCType(), getElementSize()))
            throw Mappings.invalidMapping("bad-value-col", this,
                ColumnMapFieldMapping.class);
        _keyColumn[0] = keyColumn;
        _valueColumn[0] = valueColumn;

        // Index checks run only when adapting, and use DEFAULT mode. map() uses FALSE mode
        // instead.
        if (adapt) {
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _keyColumn, Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _valueColumn, Mappings.DEFAULT);
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add("value-column");
    }

    /**
     * Returns false, and creates no columns, when the superclass cannot map the field.
     */
    public boolean map() {
        if (!super.map())
            return false;

        // create key and value columns
        Table table = getTable();
        Column keyColumn = Mappings.createColumn(this, "key",
            getKeyJDBCType(), getKeySize(), table);
        Column valueColumn = Mappings.createColumn(this, "value",
            getJDBCType(), getElementSize(), table);
        _keyColumn[0] = keyColumn;
        _valueColumn[0] = valueColumn;

        Mappings.checkIndex(this, "key", getKeyIndexed(),
            _keyColumn, Mappings.FALSE);
        Mappings.checkIndex(this, "value", getElementIndexed(),
            _valueColumn, Mappings.FALSE);
        return true;
    }

    /**
     * Marks both columns as in use so the schema keeps them. This needs a prior map() or
     * fromMappingInfo.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyColumn[0].ref();
        _valueColumn[0].ref();
    }

    /**
     * Returns the field's own array, so writing into it replaces the mapped value column.
     */
    public Column[] getColumns() {
        return _valueColumn;
    }

    public Column[] getKeyColumns() {
        return _keyColumn;
    }

    /**
     * Issues one query that reads key and value together for a single owner. eagerMode is not
     * consulted, because both parts are plain columns and nothing needs to be joined.
     */
    protected Result[] getResults(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, boolean lrs)
        throws SQLException {
        Select sel = new Select(store.getConfiguration());
        sel.setLRS(lrs);
        sel.select(_keyColumn[0]);
        sel.select(_valueColumn[0]);
        super.wherePrimaryKey(sel, sm);
        return new Result[]{sel.execute(store, fetch)};
    }

    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        sel.select(_valueColumn[0], joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        sel.select(_keyColumn[0], joins);
    }

    /**
     * The superclass insert runs first, then one row is written for each entry of the map
     * currently held at this field's index.
     */
    public void insert(KodoStateManager sm, RowManager rm) throws SQLException {
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    /**
     * Perform insert for map.
     */
    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        // A null or empty map writes no rows.
        if (map == null || map.size() <= 0)
            return;

        // A single row object is reused for every entry. The owner reference is set once before
        // the loop, while key and value are overwritten on each pass and flushed. Example: {a=1,
        // b=2} produces two inserts that share the owner reference.
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            row.setObject(_keyColumn[0], getKeyDataStoreValue(entry.getKey()),
                getKeyDataStoreTypeCode(), null);
            row.setObject(_valueColumn[0], getDataStoreValue(entry.getValue()),
                getDataStoreTypeCode(), null);
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm) throws SQLException {
        super.update(sm, rm);

        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The tracker is used only when the map is a proxy owned by this state manager at this
        // field index. Any other map falls through to the full rewrite below.
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }

        if (ct == null || !ct.isTracking()) {
            // if not tracking changes, do basic delete and re-insert
            delete(sm, rm);
            // Calls the private insert directly, so the superclass insert is not repeated during
            // an update.
            insert(sm, rm, map);
            return;
        }

        // remove
        Collection rem = ct.getRemoved();
        if (rem.size() > 0) {
            // One delete row is filtered by the owner reference. Its key condition is replaced for
            // each removed key before each flush.
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            Object key;
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                key = itr.next();
                delRow.whereObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(delRow);
            }
        }

        // add
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            // Added keys take their values from the current map through map.get(key).
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            Object key;
            for (Iterator itr = add.iterator(); itr.hasNext();) {
                key = itr.next();
                addRow.setObject(_keyColumn[0], getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                addRow.setObject(_valueColumn[0],
                    getDataStoreValue(map.get(key)),
                    getDataStoreTypeCode(), null);
                rm.flushSecondaryRow(addRow);
            }
        }

        // change
        Collection change = ct.getChanged();
        if (change.size() > 0) {
            // A changed entry keeps its key, so only the value column is set, matched on both the
            // owner reference and the key.
            Row changeRow = rm.getSecondaryRow(getTable(), Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            Object key;
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                key = itr.next();
                changeRow.setObject(_valueColumn[0],
                    getDataStoreValue(map.get(key)),
                    getDataStoreTypeCode(), null);
                changeRow.whereObject(_keyColumn[0],
                    getKeyDataStoreValue(key),
                    getKeyDataStoreTypeCode(), null);
                rm.flushSecondaryRow(changeRow);
            }
        }
    }

    /**
     * Removes every row for the owner with one statement instead of one statement per entry.
     * update relies on this for its full-rewrite path.
     */
    public void delete(KodoStateManager sm, RowManager rm) throws SQLException {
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
