/*
 * Maps a collection-valued field onto its own value table, which holds one row per element: a
 * reference back to the owner row, one element column and, when ordered, an order column. map()
 * builds that table and column, while fromMappingInfo() looks up and validates an existing column
 * named by the element-column attribute, and toMappingInfo() writes that name back. Writes go
 * through the RowManager's secondary rows. insert adds one row per element and delete removes
 * every row for the owner. update either replays the proxy's change tracker or falls back to
 * delete-then-insert.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * <p>A collection field that stores each element value in a single column
 * of its own value table.</p>
 */
public abstract class ColumnCollectionFieldMapping
    extends AbstractCollectionFieldMapping {

    /**
     * Mapping-info attribute key under which the element column's name is written and later read
     * back.
     */
    static final String ATTR_ELEMCOL = "element-column";

    /**
     * Kept in a one-element array so the same array can be handed to Mappings.checkIndex and
     * returned by getColumns; setColumn writes into slot 0 of it.
     */
    private final Column[] _dataColumn = new Column[1];

    /**
     * Constructor. Supply declaring metadata.
     */
    public ColumnCollectionFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The element column.
     */
    public Column getColumn() {
        return _dataColumn[0];
    }

    /**
     * The element column.
     */
    public void setColumn(Column col) {
        _dataColumn[0] = col;
    }

    /**
     * Values are typed by the element type code rather than the field's own code, since each
     * value-table row stores a single element.
     */
    protected int getDataStoreTypeCode() {
        return getElementTypeCode();
    }

    /**
     * Asks the dictionary for a JDBC type from the element type code, passing whether the element
     * size is -1.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getDataStoreTypeCode(), getElementSize() == -1);
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute(ATTR_ELEMCOL, _dataColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, true);
        Table table = getTable();

        // get and validate the value column
        Column col = table.getColumn(info.getAttribute(ATTR_ELEMCOL));
        // A missing column or one incompatible with the element's JDBC type and size fails with a
        // bad-coll-col error before the field keeps it; the class argument is loaded once and
        // cached in the static field.
        if (col == null || !col.isCompatible(getJDBCType(), getElementSize())){
            throw Mappings.invalidMapping("bad-coll-col", this,
                (columnCollectionFieldMappingClass == null) ? 
                (columnCollectionFieldMappingClass =
                    loadClass("kodo.jdbc.meta.ColumnCollectionFieldMapping"))
                : columnCollectionFieldMappingClass);
        }
        _dataColumn[0] = col;

        // check index and uniquety
        if (adapt)
            Mappings.checkIndex(this, getName(), getElementIndexed(),
                _dataColumn, Mappings.DEFAULT);
    }

    /**
     * Adds element-column to the parent's attribute names so it is recognized as belonging to this
     * mapping.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_ELEMCOL);
    }

    public boolean map() {
        // Only these two type codes are handled; any other returns false before the schema is
        // touched.
        if (getTypeCode() != 12 &&
            getTypeCode() != 11)
            return false;
        Table ownerTable = getOwnerTable();

        // create our own value table
        String tableName = ownerTable.getName();
        // The table name is the first five characters of the owner table name, an underscore and
        // the field name, e.g. owner EMPLOYEE and field skills give EMPLO_skills, which the
        // dictionary may still adjust into a valid name.
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);
        tableName = getDBDictionary().getValidTableName(tableName + "_"
            + getName(), ownerTable.getSchema());
        Table table = ownerTable.getSchema().addTable(tableName);

        // is this mapping a list?
        boolean order = getTypeCode() == 11;
        // Type code 11 is always ordered; otherwise ordering depends on whether the declared field
        // type is assignable to java.util.List.
        if (!order)
            order = ((listClass == null) ? (listClass = loadClass
                ("java.util.List")) : listClass).isAssignableFrom(getType());

        // map the collection relation, and create a column that 
        // points back to the owner row
        if (!super.map(table, order))
            return false;
        // Runs only after super.map(table, order) succeeded, so the back-reference is added to the
        // new value table.
        createRefForeignKey(table);

        // create our own value column
        Column col = Mappings.createColumn(this, "element", getJDBCType(),
            getElementSize(), table);

        // check index and uniquety
        _dataColumn[0] = col;
        // Unlike fromMappingInfo, which checks with DEFAULT and only when adapting, a freshly
        // created column is always checked with FALSE.
        Mappings.checkIndex(this, getName(), getElementIndexed(), _dataColumn,
            Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _dataColumn[0].ref();
    }

    public Column[] getColumns() {
        return _dataColumn;
    }

    protected void selectProjection(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, Joins joins) {
        sel.select(_dataColumn[0], joins);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.insert(sm, rm);
        // Reads the field's current value from the state manager and writes its element rows after
        // the parent's insert.
        insert(sm, rm, sm.fetchObject(getIndex()));
    }

    /**
     * Insert rows for the given collection/array.
     */
    private void insert(KodoStateManager sm, RowManager rm, Object vals)
        throws SQLException {
        Collection coll;
        // Values of type code 11 go through toCollection; every other value must already be a
        // Collection for the cast to succeed.
        if (getTypeCode() == 11)
            coll = toCollection(vals);
        else
            coll = (Collection) vals;

        // A null or empty value writes no rows at all.
        if (coll == null || coll.size() <= 0)
            return;

        // set the foreign key and each separate value
        Row row = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
        // The owner reference is set once; the same row object is then refilled and flushed per
        // element, so the element and order columns are overwritten on each pass.
        super.setRefForeignKey(sm, row);
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++) {
            row.setObject(_dataColumn[0], getDataStoreValue(itr.next()),
                getDataStoreTypeCode(), null);
            // Order values follow iteration order from zero, e.g. three elements get 0, 1 and 2.
            if (getOrderColumn() != null)
                row.setInt(getOrderColumn(), idx);
            rm.flushSecondaryRow(row);
        }
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.update(sm, rm);

        Object obj = sm.fetchObject(getIndex());
        ChangeTracker ct = null;
        // The tracker is used only when the value is a proxy owned by this state manager at this
        // field index.
        if (obj instanceof Proxy) {
            Proxy proxy = (Proxy) obj;
            if (Proxies.isOwner(proxy, sm, getIndex()))
                ct = proxy.getChangeTracker();
        }
        // Without an active tracker the stored rows can't be diffed, so all rows for the owner are
        // deleted and the whole current value reinserted.
        if (ct == null || !ct.isTracking()) {
            delete(sm, rm);
            insert(sm, rm, obj);
            return;
        }

        // delete elements that have been removed
        Collection rem = ct.getRemoved();
        if (rem.size() > 0) {
            Row delRow = rm.getSecondaryRow(getTable(), Row.ACTION_DELETE);
            super.whereRefForeignKey(sm, delRow);
            for (Iterator itr = rem.iterator(); itr.hasNext();) {
                // Rows are matched by owner reference plus element value only, with no
                // order-column condition.
                delRow.whereObject(_dataColumn[0],
                    getDataStoreValue(itr.next()), getDataStoreTypeCode(), 
                    null);
                rm.flushSecondaryRow(delRow);
            }
        }

        // insert elements that have been added
        Collection add = ct.getAdded();
        if (add.size() > 0) {
            Row addRow = rm.getSecondaryRow(getTable(), Row.ACTION_INSERT);
            super.setRefForeignKey(sm, addRow);
            // Additions continue the tracker's sequence: with next sequence 3 and two new
            // elements, the rows get 3 and 4 and the loop ends at 5.
            int seq = ct.getNextSequence();
            for (Iterator itr = add.iterator(); itr.hasNext(); seq++) {
                addRow.setObject(_dataColumn[0], 
                    getDataStoreValue(itr.next()), getDataStoreTypeCode(), 
                    null);
                if (getOrderColumn() != null)
                    addRow.setInt(getOrderColumn(), seq);
                rm.flushSecondaryRow(addRow);
            }
            // The advanced sequence is stored back only when an order column exists to consume it.
            if (getOrderColumn() != null)
                ct.setNextSequence(seq);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Conditioned only on the owner reference, this targets every value-table row belonging to
        // the owner.
        Row row = rm.getAllRows(getTable(), Row.ACTION_DELETE);
        super.whereRefForeignKey(sm, row);
        rm.flushAllRows(row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.nullEmbedded(sm, rm);
        // After the parent handles the embedded null, the owner's value rows are removed as well.
        delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        super.deleteEmbedded(sm, rm);
        delete(sm, rm);
    }

    static Class columnCollectionFieldMappingClass;
    static Class listClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, so the cached class lookups above never
     * receive null.
     */
    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
