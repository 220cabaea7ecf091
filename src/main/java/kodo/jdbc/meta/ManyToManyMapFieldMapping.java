/*
 * Maps a map field whose keys and values are both persistent objects onto a join table, where each
 * entry is one row holding the owner's reference, a key foreign key to the key class's table and a
 * value foreign key to the value class's table. Either map() builds the two foreign keys and their
 * columns from the related primary keys, or fromMappingInfo reads them from stored mapping info.
 * One of the two must run before any method that reads _keyFK or _valFK. At runtime, getResults
 * pairs keys with values through two selects ordered the same way, and insert writes one row per
 * entry. update applies a change tracker's added, removed and changed keys, or else deletes and
 * rewrites every row.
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
 * Map-based many-to-many mapping. Both keys and values are persistent
 * relations, joined to the owning row through a key foreign key and a
 * value foreign key in the map table.
 *
 * @nojavadoc
 */
public class ManyToManyMapFieldMapping 
    extends AbstractMapFieldMapping {

    /**
     * Mapping type name that getMappingType reports for this class.
     */
    public static final String TYPE = "many-many-map";
    /**
     * Attribute names registered by addMappingInfoAttributes next to key-column and value-column.
     */
    static final String ATTR_KEYCONST = "key-constant";
    static final String ATTR_VALCONST = "value-constant";

    /**
     * Foreign key from the map table to the key class's table; null until map, fromMappingInfo or
     * the setter assigns it.
     */
    private ForeignKey _keyFK = null;
    /**
     * Foreign key from the map table to the value class's table; null until map, fromMappingInfo
     * or the setter assigns it.
     */
    private ForeignKey _valFK = null;

    public ManyToManyMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public ForeignKey getKeyForeignKey() {
        return _keyFK;
    }

    public void setKeyForeignKey(ForeignKey fk) {
        _keyFK = fk;
    }

    public ForeignKey getValueForeignKey() {
        return _valFK;
    }

    public void setValueForeignKey(ForeignKey fk) {
        _valFK = fk;
    }

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Writes both foreign keys under the names key and value, the same names fromMappingInfo reads
     * back, so the info round-trips.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        Mappings.setForeignKey(info, "key", _keyFK);
        Mappings.setForeignKey(info, "value", _valFK);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // key and value must both be relation type codes
        if (getKeyTypeCode() != 15
            || getElementTypeCode() != 15)
            throw Mappings.invalidMapping("not-mm-map", this,
                manyToManyMapFieldMappingClass == null ? 
                (manyToManyMapFieldMappingClass = 
                loadClass("kodo.jdbc.meta.ManyToManyMapFieldMapping"))
                : manyToManyMapFieldMappingClass);
        // The type check runs before the superclass reads any info, so a field whose key or value
        // fails it is rejected before anything else is processed.
        super.fromMappingInfo(info, adapt);
        // Each foreign key runs from this mapping's table to the related class's table, key side
        // first and value side second.
        Table table = getTable();
        Table toTable = getKeyTypeMapping().getTable();
        ForeignKey keyFK = Mappings.getForeignKey(this, info, "key", table,
            toTable);
        toTable = getElementTypeMapping().getTable();
        ForeignKey valFK = Mappings.getForeignKey(this, info, "value", table,
            toTable);
        // Fields are assigned only after both lookups return, so a failing value lookup leaves the
        // previous foreign keys in place.
        _keyFK = keyFK;
        _valFK = valFK;
        // Index checks and delete actions are applied only when adapting, and here
        // Mappings.DEFAULT is passed where map passes Mappings.TRUE.
        if (adapt) {
            Mappings.checkIndex(this, "key", getKeyIndexed(),
                _keyFK.getColumns(), Mappings.DEFAULT);
            Mappings.checkIndex(this, "value", getElementIndexed(),
                _valFK.getColumns(), Mappings.DEFAULT);
		  // A zero delete action leaves the foreign key's action and deferred flag exactly as
		  // read.
		  if (getKeyDeleteAction() != 0)
		  {
			  _keyFK.setDeleteAction(getKeyDeleteAction());
			  _keyFK.setDeferred(isKeyDeleteActionDeferred());
		  }
		  if (getElementDeleteAction() != 0)
		  {
			  _valFK.setDeleteAction(getElementDeleteAction());
			  _valFK.setDeferred(isElementDeleteActionDeferred());
		  }
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add("key-column");
        attrs.add(ATTR_KEYCONST);
        attrs.add("value-column");
        attrs.add(ATTR_VALCONST);
    }

    /**
     * Returns false without touching the schema unless both type codes are 15 and the superclass
     * maps successfully first.
     */
    public boolean map() {
        if (getKeyTypeCode() != 15
            || getElementTypeCode() != 15)
            return false;
        if (!super.map())
            return false;

        Table table = getTable();
        ClassMapping relMapping = getKeyTypeMapping();
        Column[] pkCols = relMapping.getPrimaryKeyColumns();
        DBDictionary dict = getDBDictionary();

        // For each primary key column of the related class, a column with a _key suffix is added,
        // copying type, size and decimal digits, and joined to that column. A key class with
        // primary key column ID gives ID_key, unless the dictionary alters the name to make it
        // valid, and the foreign key is named after the field plus _key.
        ForeignKey keyFK = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_key", table, relMapping.getTable()));
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(pkCols[i].getName() + 
                "_key", table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            keyFK.join(col, pkCols[i]);
        }
        // Unlike fromMappingInfo, the deferred flag is set even when no delete action is
        // configured.
        int deleteAction = getKeyDeleteAction();
        if (deleteAction != 0) 
            keyFK.setDeleteAction(deleteAction);
        keyFK.setDeferred(isKeyDeleteActionDeferred());
		
        // Same construction for the value side with a _value suffix, so key and value classes that
        // both use a column named ID yield ID_key and ID_value without clashing.
        relMapping = getElementTypeMapping();
        pkCols = relMapping.getPrimaryKeyColumns();
        ForeignKey valFK = table.addForeignKey(dict.getValidForeignKeyName(
            getName() + "_value", table, relMapping.getTable()));
        for (int i = 0; i < pkCols.length; i++) {
            String colName = dict.getValidColumnName(pkCols[i].getName() + 
                "_value", table);
            Column col = table.addColumn(colName);
            col.setType(pkCols[i].getType());
            col.setSize(pkCols[i].getSize());
            col.setDecimalDigits(pkCols[i].getDecimalDigits());
            valFK.join(col, pkCols[i]);
        }
        deleteAction = getElementDeleteAction();
        if (deleteAction != 0) 
            valFK.setDeleteAction(deleteAction);
        valFK.setDeferred(isElementDeleteActionDeferred());

        // Fields are assigned last, so an earlier false return or exception leaves the previous
        // foreign keys.
        _keyFK = keyFK;
        _valFK = valFK;
        Mappings.checkIndex(this, "key", getKeyIndexed(),
            _keyFK.getColumns(), Mappings.TRUE);
        Mappings.checkIndex(this, "value", getElementIndexed(),
            _valFK.getColumns(), Mappings.TRUE);
        return true;
    }

    /**
     * Marks both foreign keys and their columns as referenced; needs _keyFK and _valFK to be set.
     */
    public void refSchemaComponents() {
        super.refSchemaComponents();
        _keyFK.ref();
        _keyFK.refColumns();
        _valFK.ref();
        _valFK.refColumns();
    }

    /**
     * The mapping's columns are the value foreign key's columns; key columns are reported
     * separately by getKeyColumns.
     */
    public Column[] getColumns() {
        return _valFK.getColumns();
    }

    public Column[] getKeyColumns() {
        return _keyFK.getColumns();
    }

    /**
     * Converts a value object through the value class's mapping, using the primary key columns the
     * value foreign key points at.
     */
    public Object getDataStoreValue(Object val) {
        return getElementTypeMapping().getDataStoreValue(val,
            _valFK.getPrimaryKeyColumns());
    }

    public Object getKeyDataStoreValue(Object val) {
        return getKeyTypeMapping().getDataStoreValue(val,
            _keyFK.getPrimaryKeyColumns());
    }

    /**
     * Joins use distinct names, the field name for values and the field name plus :key for keys,
     * so both relations can be joined in one select.
     */
    public Joins joinRelation(Joins joins) {
        return joins.joinRelation(getName(), _valFK, false, false);
    }

    public Joins joinKeyRelation(Joins joins) {
        return joins.joinRelation(getName() + ":key", _keyFK, false, false);
    }

    /**
     * Loads the related object from the joined columns of the result through the value class's
     * mapping.
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.load(getElementTypeMapping(), store, fetch, joins);
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return res.load(getKeyTypeMapping(), store, fetch, joins);
    }

    /**
     * Returns {keyResult, valueResult}, both restricted to the owner's primary key and ordered
     * ascending by the key foreign key columns, so the nth key row and nth value row belong to the
     * same entry.
     */
    protected Result[] getResults(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch,
        int eagerMode, boolean lrs)
        throws SQLException {
		// both selects are ordered by the key columns so that the
		// key and value results line up row by row
		Select keySel = new Select(store.getConfiguration());
		keySel.setLRS(lrs);
		super.wherePrimaryKey(keySel, sm);
		Joins joins = joinKeyRelation(keySel.newJoins());
		keySel.select(getKeyTypeMapping(), 3, store,
				fetch, eagerMode, joins);
		keySel.select(_keyFK.getColumns());
		keySel.orderBy(_keyFK.getColumns(), true);
		
		Select valSel = new Select(store.getConfiguration());
		valSel.setLRS(lrs);
		super.wherePrimaryKey(valSel, sm);
		joins = joinRelation(valSel.newJoins());
		valSel.select(getElementTypeMapping(), 3, store,
				fetch, eagerMode, joins);
		valSel.select(_keyFK.getColumns());
		valSel.orderBy(_keyFK.getColumns(), true);

        // If the value select fails, an already open key result is closed before rethrowing, since
        // the caller never receives it.
        Result keyRes = null, valRes = null;
        try {
            keyRes = keySel.execute(store, fetch);
			valRes = valSel.execute(store, fetch);
			return new Result[]{keyRes, valRes};
        } catch (SQLException se) {
            if (keyRes != null)
                keyRes.close();
			if (valRes != null)
				valRes.close();
            throw se;
        }
	}
    
    /**
     * Selects value objects with eager mode 0, whereas getResults passes the caller's eager mode.
     */
    protected void selectValues(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        sel.select(getElementTypeMapping(), 3, store, fetch, 0,
            joins);
    }

    protected void selectKeys(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins) {
        sel.select(getKeyTypeMapping(), 3, store, fetch, 0,
            joins);
    }

    /**
     * After the superclass insert, writes one row for each entry of the field's current map value.
     */
    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        insert(sm, rm, (Map) sm.fetchObject(getIndex()));
    }

    /**
     * Reuses one secondary row: the owner reference is set once, and the key and value foreign
     * keys are overwritten before each flush, so {a=x, b=y} yields two rows. A null or empty map
     * writes nothing.
     */
    private void insert(KodoStateManager sm, RowManager rm, Map map)
        throws SQLException {
        if (map == null || map.size() == 0)
            return;
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        super.setRefForeignKey(sm, row);
        KodoPersistenceManagerSPI pm =
            (KodoPersistenceManagerSPI) sm.getPersistenceManager();
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            row.setForeignKey(_keyFK, pm.getStateManager(entry.getKey()));
            row.setForeignKey(_valFK, pm.getStateManager(entry.getValue()));
            rm.flushSecondaryRow(row);
        }
    }
    
    /**
     * The incremental path runs only when the map is a proxy owned by this state manager at this
     * field and its tracker is tracking; otherwise all rows are deleted and the whole map is
     * reinserted.
     */
    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);
        Map map = (Map) sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        if (map instanceof Proxy) {
            Proxy proxy = (Proxy) map;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, map);
            return;
        }

        Collection change = ct.getChanged();
        // In-place updates are allowed only when the value foreign key's delete action is
        // ACTION_NONE. Otherwise key k moving from x to y becomes a delete of row (owner, k) and
        // an insert of (owner, k, y).
        boolean canChange = _valFK.getDeleteAction() == ForeignKey.ACTION_NONE;
        KodoPersistenceManagerSPI pm =
            (KodoPersistenceManagerSPI) sm.getPersistenceManager();

        // update changed entries in place when the value foreign key's
        // delete action allows it
        if (change.size() > 0 && canChange) {
            Row changeRow = rm.getSecondaryRow(getTable(),
                Row.ACTION_UPDATE);
            super.whereRefForeignKey(sm, changeRow);
            for (Iterator itr = change.iterator(); itr.hasNext();) {
                Object key = itr.next();
                // The new value comes from the current map, and the row is matched on owner plus
                // key.
                changeRow.setForeignKey(_valFK,
                    pm.getStateManager(map.get(key)));
                changeRow.whereForeignKey(_keyFK, pm.getStateManager(key));
                rm.flushSecondaryRow(changeRow);
            }
        }

        // delete removed rows
        Collection rem = ct.getRemoved();
        // The delete row is also needed with no removals when changed keys must be deleted because
        // in-place update is not allowed.
        if (rem.size() > 0 || (!canChange && change.size() > 0)) {
            Row delRow = rm.getSecondaryRow(getTable(),
                Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                delRow.whereForeignKey(_keyFK, pm.getStateManager(itr.next()));
                rm.flushSecondaryRow(delRow);
            }

            // changed entries that cannot be updated in place are
            // deleted here and reinserted below
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    delRow.whereForeignKey(_keyFK,
                        pm.getStateManager(itr.next()));
                    rm.flushSecondaryRow(delRow);
                }
            }
        }

        // insert added rows
        Collection add = ct.getAdded();
        if (add.size() > 0 || (!canChange && change.size() > 0)) {
            Row addRow = rm.getSecondaryRow(getTable(),
                Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);

            for (Iterator itr = add.iterator(); itr.hasNext();) {
                Object key = itr.next();
                addRow.setForeignKey(_keyFK, pm.getStateManager(key));
                addRow.setForeignKey(_valFK, pm.getStateManager(map.get(key)));
                rm.flushSecondaryRow(addRow);
            }

            // reinsert the changed entries deleted above
            if (!canChange) {
                for (Iterator itr = change.iterator(); itr.hasNext();) {
                    Object key = itr.next();
                    addRow.setForeignKey(_keyFK, pm.getStateManager(key));
                    addRow.setForeignKey(_valFK, pm.getStateManager(map.get(key)));
                    rm.flushSecondaryRow(addRow);
                }
            }
        }
    }

    /**
     * Removes every map-table row referencing the owner in one all-rows operation rather than one
     * row per entry.
     */
    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }
    
    /**
     * Nulling or deleting an embedded owner also deletes all of its map rows after the superclass
     * work.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        delete(sm, rm);
    }
    
    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    /**
     * Caches the class passed to Mappings.invalidMapping; filled by loadClass on first use.
     */
    static Class manyToManyMapFieldMappingClass;
    /**
     * Loads a class by name and turns a missing class into NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
