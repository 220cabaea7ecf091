/*
 * Maps a collection- or array-valued field onto a related table, optionally with an integer order
 * column, and loads its elements from query results. fromMappingInfo and map decide from the
 * "jdbc-ordered" extension whether an order column exists and store it in _orderColumn, which
 * every select and load path then checks. Eager loading comes in two forms: joined, where an
 * owner's rows are read one after another from the owner's result until the foreign key values
 * change, and parallel, where a separate result is split by owner id into a map cached on that
 * result. Otherwise load either runs its own select or installs an LRSProxyCollection that issues
 * count, contains and iteration queries on demand. After loading, a proxy's change tracker gets
 * its next sequence set one past the last order value read.
 */
package kodo.jdbc.meta;

import com.belridex.util.Closeable;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.AbstractLRSProxyCollection;
import kodo.util.ChangeTracker;
import kodo.util.Id;
import kodo.util.Proxy;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base class for collection and array field mappings.
 */
public abstract class AbstractCollectionFieldMapping
    extends ContainerFieldMapping {

    /**
     * Extension key read by getOrdered: absent means unmarked, "true" means ordered, and any other
     * value means ordering is declined.
     */
    public static final String ORDERED = "jdbc-ordered";

    /**
     * Mapping info attribute naming the order column; toMappingInfo writes it and fromMappingInfo
     * reads it back.
     */
    static final String ATTR_ORDERCOL = "order-column";

    private static final Localizer _loc = Localizer.forPackage
        (AbstractCollectionFieldMapping.class);

    /**
     * Null when the field keeps no order; the select and load paths test it to decide whether to
     * select and sort by order values.
     */
    private Column _orderColumn = null;

    /**
     * Constructor. Supply owning field.
     */
    public AbstractCollectionFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Return the column used to store ordering information, if any.
     */
    public Column getOrderColumn() {
        return _orderColumn;
    }

    /**
     * Set the column used to store ordering information.
     */
    public void setOrderColumn(Column col) {
        _orderColumn = col;
    }

    /**
     * Decodes the extension into three states: 0 when unset, 1 only for the exact value "true", 2
     * otherwise, so "false" and "yes" both give 2.
     */
    public int getOrdered() {
        String val = getStringExtension(ORDERED);
        if (val == null)
            return 0;
        if ("true".equals(val))
            return 1;
        return 2;
    }

    /**
     * Inverse of getOrdered: 0 clears the extension, 1 writes "true", and any other value writes
     * "false", which reads back as 2.
     */
    public void setOrdered(int ordered) {
        removeExtension(ORDERED);
        if (ordered != 0)
            addExtension(ORDERED, String.valueOf(ordered == 1));
    }

    /**
     * Record the order column.
     */
    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Only written when present, so an unordered field adds no attribute.
        if (_orderColumn != null)
            info.addAttribute(ATTR_ORDERCOL, _orderColumn.getName());
    }

    /**
     * Read the order column from the mapping info; if adapting, create it
     * when needed.
     */
    protected void fromMappingInfo(MappingInfo info, boolean adapt,
        boolean canOrder) {
        // only collections (12) or arrays (11) can use this class
        if (getTypeCode() != 12
            && getTypeCode() != 11)
            throw Mappings.invalidMapping("not-coll", this, AbstractCollectionFieldMapping.class);

        // The superclass runs first so getTable returns the mapped table before the order column
        // is looked up in it.
        super.fromMappingInfo(info, adapt);
        Table table = getTable();
        String orderName = info.getAttribute(ATTR_ORDERCOL);
        // May be null when no name was given or the table has no such column; the checks below
        // decide whether that is an error.
        Column orderColumn = table.getColumn(orderName);
        int ordered = getOrdered();

        // Checked before the adapt branch, so an explicit ordering request on a field that cannot
        // be ordered fails even when adapting.
        if (ordered == 1 && !canOrder)
            throw Mappings.invalidMapping("owner-order", this, AbstractCollectionFieldMapping.class);

        // When adapting, the schema follows the marker: declined ordering drops a found column,
        // and requested ordering without a column creates one, defaulting the name to the field
        // name plus "_order", e.g. "items" gives "items_order".
        if (adapt) {
            if (ordered == 2 && orderColumn != null) {
                Mappings.log("marked-no-order", this, AbstractCollectionFieldMapping.class);
                orderColumn = null;
            } else if (ordered == 1 && orderColumn == null) {
                Mappings.log("marked-order", this, AbstractCollectionFieldMapping.class);
                if (orderName == null)
                    orderName = getName() + "_order";
                orderColumn = createOrderColumn(orderName, table);
            }
        } else {
            // Without adapting, the mapping info must already agree with the marker; each mismatch
            // is a mapping error rather than a schema change.
            if (ordered == 1 && orderName == null)
                throw Mappings.invalidMapping("marked-order", this, AbstractCollectionFieldMapping.class);
            if (ordered == 2 && orderName != null)
                throw Mappings.invalidMapping("marked-no-order", this, AbstractCollectionFieldMapping.class);
            if (orderName != null && orderColumn == null)
                throw Mappings.invalidMapping("no-order-col", this, AbstractCollectionFieldMapping.class);
        }

        // Applies to found and created columns alike; the load paths read order values with
        // getInt, so the column must be INTEGER compatible.
        if (orderColumn != null
            && !orderColumn.isCompatible(Types.INTEGER, 0))
            throw Mappings.invalidMapping("bad-order-col", this, AbstractCollectionFieldMapping.class);
        // Assigned only after every check passes, so a failed validation leaves the earlier column
        // in place.
        _orderColumn = orderColumn;
    }

    /**
     * Add the order column attribute.
     */
    public void addMappingInfoAttributes(Collection attrs) {
        // Adds the order column attribute to the superclass attributes so it is accepted as
        // mapping info for this field.
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_ORDERCOL);
    }

    public void addExtensionKeys(Collection attrs) {
        super.addExtensionKeys(attrs);
        // Adds the ordering extension to the keys this mapping recognizes.
        attrs.add(ORDERED);
    }

    /**
     * Map the collection as a value mapping with an ordering column if
     * necessary.
     */
    protected boolean map(Table table, boolean defaultOrder) {
        // only collections (12) or arrays (11) can use this class
        if (getTypeCode() != 12
            && getTypeCode() != 11)
            return false;

        // If the superclass cannot map the field, no order column is created.
        if (!super.map())
            return false;

        Column orderColumn = null;
        int ordered = getOrdered();
        // An order column is made when marked ordered, or when the caller defaults to order and
        // ordering isn't declined; e.g. defaultOrder true with the extension unset gives a column,
        // while a value of 2 never does.
        if (ordered == 1
            || (defaultOrder && ordered != 2)) {
            // marked as ordered or unmarked but not declined ordering
            orderColumn = createOrderColumn(getName() + "_order", table);
        }
        _orderColumn = orderColumn;
        return true;
    }

    /**
     * Create the order column.
     */
    private Column createOrderColumn(String name, Table table) {
        DBDictionary dict = getDBDictionary();
        // The dictionary supplies a valid, table-unique name, so the created column may not carry
        // the requested name exactly.
        Column orderColumn = table.addColumn(dict.getValidColumnName(name,
            table));
        orderColumn.setType(dict.getJDBCType(5, false));
        return orderColumn;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Marks the order column as referenced along with the superclass's schema components.
        if (_orderColumn != null)
            _orderColumn.ref();
    }

    /**
     * Select the element projection.
     */
    protected abstract void selectProjection(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, Joins joins);

    public boolean supportsSelect(Select sel, int type, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // Past the superclass check, a large result set field is never selected with its owner;
        // its elements are read later through LRSProxyCollection.
        if (super.supportsSelect(sel, type, sm, store, fetch))
            return true;
        if (isLRS())
            return false;

        // Types 0 and 2 are always supported; type 1 only when the dictionary can outer join
        // across the reference foreign key with this select's join syntax.
        if (type == 0
            || type == 2)
            return true;
        else if (type == 1)
            return getDBDictionary().canOuterJoin(sel.getJoinSyntax(),
                getRefForeignKey());
        return false;
    }

    public int selectEagerJoin(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
        // Joined form: the owner's own select is joined, the owner primary key isn't selected, and
        // an outer join is used unless the null value setting is 2.
        return selectEager(sel, sel, sm, store, fetch, 1,
            false, getNullValue() != 2);
        // use outer joins by default unless we're expected to throw an
        // exception in case of a JDO violation
    }

    public boolean isEagerJoinToMany() {
        // Joining to this field's table can produce several rows per owner.
        return true;
    }

    public int selectEagerParallel(Select sel, Select orig, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
        // Parallel form: the owner primary key is selected so processEagerParallelResult can split
        // rows by owner, and no outer join is used.
        return selectEager(sel, orig, sm, store, fetch, eagerMode, true, false);
    }

    /**
     * Select eager.
     *
     * @param sel the select to conditionally join with
     * @param orig the select used for the field's own selection
     * @param selectOid if true, select the owner oid and compare it
     * to the next row to match up join results.
     * @param outer if true, use outer join
     */
    private int selectEager(Select sel, Select orig, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode,
        boolean selectOid, boolean outer) {
        int ret = super.select(orig, sm, store, fetch, eagerMode);
        // Both read before the join below is added, so they reflect the select as the caller built
        // it.
        boolean distinct = sel.isDistinct();
        boolean toMany = sel.hasJoin(true);

        if (selectOid)
            sel.selectPrimaryKey(getNonVirtualOwner(), true);

        // now join with 1-M table
        Joins joins = sel.newJoins().setVariable("*");
        joins = join(joins);

        // if our join column(s) are not unique across the join, then we
        // will have multiple records in the result for each owner, ensure
        // we filter out duplicates
        if (toMany)
            sel.setDistinct(true);
        else if (!distinct && eagerMode == 2)
            sel.setDistinct(false);

        // In the joined form the foreign key columns are selected and sorted so each owner's rows
        // are adjacent, which loadEagerJoin relies on to find where they end; the order column
        // then sorts rows within each owner.
        if (_orderColumn != null || !selectOid) {
            if (outer)
                joins = sel.outer(joins);

            if (!selectOid) {
                Column[] refs = getRefForeignKey().getColumns();
                sel.select(refs, joins);
                sel.orderBy(refs, true, joins);
            }
            if (_orderColumn != null) {
                sel.select(_orderColumn, joins);
                sel.orderBy(_orderColumn, true, joins);
            }
        }
        // The relation join and projection come last; the load methods read elements through the
        // same join plus joinRelation path.
        joins = joinRelation(joins);
        if (outer)
            joins = sel.outer(joins);
        selectProjection(sel, store, fetch, eagerMode, joins);
        // Negative superclass results are reported as 0.
        return Math.max(ret, 0);
    }

    public void loadEagerJoin(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        super.load(sm, store, fetch, res);
        // If the superclass load already filled the field, the joined rows are left unread.
        if (sm.getLoaded().get(getIndex()))
            return;

        // create new proxy for type
        Collection coll;
        // Collections come from the state manager's proxy so changes are tracked; arrays are
        // gathered in an ArrayList and converted at the end.
        if (getTypeCode() == 12)
            coll = (Collection) sm.newProxy(getIndex());
        else
            coll = new ArrayList();

        // read the owner reference values with the reference joins to
        // detect where the rows of this owner end
        Joins dataJoins = null;
        Joins refJoins = res.newJoins().setVariable("*");
        join(refJoins);

        ClassMapping ownerMapping = getNonVirtualOwner();
        Object ref = null;
        int seq = 0;
        // The first pass reads the current row; each later pass reads the row after next
        // succeeded.
        for (int i = 0;; i++) {
            // Returns null on a null foreign key or on the first row whose key differs from this
            // owner's, which ends the loop.
            ref = getNextRef(ownerMapping, store, res, ref, refJoins);
            if (ref == null) {
                // set the next sequence from the last loaded order value
                if (seq != 0 && coll instanceof Proxy)
                    ((Proxy) coll).getChangeTracker().setNextSequence(seq);
                // After at least one advance the current row belongs to the next owner, so
                // pushBack hands it back to the caller; on the first pass nothing was advanced.
                if (i != 0)
                    res.pushBack();
                break;
            }

            // create the data joins on the first element
            if (dataJoins == null) {
                dataJoins = res.newJoins().setVariable("*");
                dataJoins = join(dataJoins);
                dataJoins = joinRelation(dataJoins);
            }
            coll.add(loadProjection(store, fetch, res, dataJoins));
            if (_orderColumn != null)
                seq = res.getInt(_orderColumn, refJoins) + 1;

            // advance
            if (!res.next()) {
                // When the result runs out the null-ref branch is never reached, so the sequence
                // is recorded here before pushing back.
                if (seq != 0 && coll instanceof Proxy)
                    ((Proxy) coll).getChangeTracker().setNextSequence(seq);
                res.pushBack();
                break;
            }
        }

        // if an array, convert the collection to an array
        if (getTypeCode() == 11)
            sm.storeObject(getIndex(), toArray(coll));
        else
            sm.storeObject(getIndex(), coll);
    }

    /**
     * Return the owner reference values of the current row, or null if
     * they are null or differ from the given previous reference.
     */
    private Object getNextRef(ClassMapping mapping, JDBCStoreManager store,
        Result res, Object ref, Joins refJoins)
        throws SQLException {
        // A single-column key is compared as a plain value; a multi-column key is carried as an
        // Object[] filled on the first row and compared column by column later.
        Column[] cols = getRefForeignKey().getColumns();
        Object val;
        if (cols.length == 1) {
            val = res.getObject(cols[0], null, refJoins);
            if (val == null || ref != null && !val.equals(ref))
                return null;
            return val;
        }

        // The same array is updated in place and returned, so the caller's ref keeps the values of
        // the first row.
        Object[] refs = (Object[]) ref;
        if (refs == null)
            refs = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            val = res.getObject(cols[i], null, refJoins);
            if (val == null)
                return null;
            if (refs[i] != null && !val.equals(refs[i]))
                return null;
            refs[i] = val;
        }
        return refs;
    }

    public void loadEagerParallel(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Result orig)
        throws SQLException {
        super.load(sm, store, fetch, orig);
        if (sm.getLoaded().get(getIndex()))
            return;

        // look up to see if we've cached a bunch of collections by oid
        // if we have, pull out the one for the current instance and use it
        // otherwise create collections for all instances and cache
        Map processed = (Map) res.getProcessed(this);
        if (processed == null) {
            processed = new HashMap();
            res.putProcessed(this, processed);
            processEagerParallelResult(sm, store, fetch, res, processed);
        }

        // take the collection of this object off the list since it'll never
        // be used again
        Object coll = processed.remove(sm.getObjectId());

        // if an array, convert the collection to an array
        if (getTypeCode() == 11)
            sm.storeObject(getIndex(), toArray((Collection) coll));
        else {
            // An owner with no rows still gets an empty proxy for collections.
            if (coll == null)
                coll = sm.newProxy(getIndex());
            sm.storeObject(getIndex(), coll);
        }
    }

    private void processEagerParallelResult(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res,
        Map processed)
        throws SQLException {
        // Joins are built once for all rows; the order joins exist only when there is an order
        // column.
        Joins dataJoins = res.newJoins().setVariable("*");
        dataJoins = join(dataJoins);
        dataJoins = joinRelation(dataJoins);
        Joins orderJoins = null;
        if (_orderColumn != null) {
            orderJoins = res.newJoins().setVariable("*");
            orderJoins = join(orderJoins);
        }

        ClassMapping ownerMapping = getNonVirtualOwner();
        Object oid = null;
        Collection coll = null;
        int seq = 0;
        // A new collection starts whenever the owner id changes from the previous row, so each run
        // of rows with the same owner fills one collection.
        while (res.next()) {
            // if first row for an object, create a new proxy and initialize
            // for updates
            Object nextOid = getNextObjectId(ownerMapping, store, res, oid);
            // Identity comparison is enough because getNextObjectId returns the same oid instance
            // when the ids are equal.
            if (nextOid != oid) {
                // set the next sequence of the previous collection
                if (seq != 0 && coll instanceof Proxy)
                    ((Proxy) coll).getChangeTracker().setNextSequence(seq);
                seq = 0;
                oid = nextOid;
                if (getTypeCode() == 12)
                    coll = (Collection) sm.newProxy(getIndex());
                else
                    coll = new ArrayList();
                // Stored before elements are added; the map holds the same collection that is
                // filled below.
                processed.put(oid, coll);
            }

            coll.add(loadProjection(store, fetch, res, dataJoins));
            if (_orderColumn != null)
                seq = res.getInt(_orderColumn, orderJoins) + 1;
        }
        // set the next sequence of the last collection
        if (seq != 0 && coll instanceof Proxy)
            ((Proxy) coll).getChangeTracker().setNextSequence(seq);
    }

    private Object getNextObjectId(ClassMapping mapping, JDBCStoreManager store,
        Result res, Object oid)
        throws SQLException {
        // For datastore identity keyed by the primary key, the long key is compared directly; e.g.
        // current key 7 and row key 7 return the same oid, while row key 8 builds a new datastore
        // id.
        if (oid != null && mapping.getIdentityType() == ClassMetaData.ID_DATASTORE
            && mapping.isPrimaryKeyObjectId(true)) {
            long nid = res.getLong(mapping.getPrimaryKeyColumns()[0]);
            long id = ((Id) oid).getKey();
            return (nid == id) ? oid : store.newDataStoreId(nid, mapping);
        }

        // General path: builds the id from the row and reuses the previous instance when equal,
        // which keeps the identity test in the caller working.
        Object noid = mapping.getObjectId(store, res, null, null);
        if (noid == null)
            return null;
        return (noid.equals(oid)) ? oid : noid;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        if (isLRS()) {
            // No elements are read here; the proxy queries the database when it is used.
            LRSProxyCollection coll = new LRSProxyCollection(this);

            // if we need sequence values, find the highest sequence number
            if (_orderColumn != null) {
                // Only the maximum order value for this owner is selected; e.g. a maximum of 4
                // sets the next sequence to 5.
                Select sel = new Select(store.getConfiguration());
                sel.setAggregate(true);
                SQLBuffer sql = new SQLBuffer(getDBDictionary());
                sql.append("MAX(").append(
                    sel.getColumnAlias(_orderColumn)).append(")");
                sel.select(sql, this);
                super.wherePrimaryKey(sel, sm);
                Result res = sel.execute(store, fetch);
                try {
                    res.next();
                    coll.getChangeTracker().setNextSequence
                        (res.getInt(this) + 1);
                } finally {
                    res.close();
                }
            }

            ((PersistenceCapable.ObjectIdFieldConsumer) sm).storeObjectField(getIndex(), coll);
            return;
        }

        Select sel = new Select(store.getConfiguration());
        super.wherePrimaryKey(sel, sm);
        // Sorting by the order column makes the last row read carry the highest order value.
        if (_orderColumn != null)
            sel.orderBy(_orderColumn, true);

        Joins joins = joinRelation(sel.newJoins());
        selectProjection(sel, store, fetch, 2, joins);
        if (_orderColumn != null)
            sel.select(_orderColumn);

        // create new collection & result object
        ChangeTracker ct = null;
        Collection coll;
        if (getTypeCode() == 12) {
            coll = (Collection) sm.newProxy(getIndex());
            if (coll instanceof Proxy)
                ct = ((Proxy) coll).getChangeTracker();
        } else
            coll = new ArrayList();

        Result res = sel.execute(store, fetch);
        try {
            int seq = 0;
            while (res.next()) {
                if (ct != null && _orderColumn != null)
                    seq = res.getInt(_orderColumn);
                coll.add(loadProjection(store, fetch, res, joins));
            }

            if (ct != null && _orderColumn != null)
                ct.setNextSequence(seq + 1);
        } finally {
            res.close();
        }

        // if an array, convert the collection to an array
        if (getTypeCode() == 11)
            sm.storeObject(getIndex(), toArray(coll));
        else
            sm.storeObject(getIndex(), coll);
    }

    /**
     * If custom storing existing array data, return it as collection.
     */
    protected Collection toCollection(Object array) {
        if (array == null)
            return null;
        // Object arrays are wrapped by Arrays.asList, which is backed by the array, while
        // primitive arrays are copied element by element with boxing.
        if (!getElementType().isPrimitive())
            return Arrays.asList((Object[]) array);

        int length = Array.getLength(array);
        Collection coll = new ArrayList(length);
        for (int i = 0; i < length; i++)
            coll.add(Array.get(array, i));
        return coll;
    }

    /**
     * If custom field values wanted as array, return this array from its
     * collection.
     */
    protected Object toArray(Collection coll) {
        if (coll == null)
            return null;
        Class compType = getElementType();
        // Built with the element type; for primitive element types Array.set unboxes each element,
        // e.g. an Integer into an int slot.
        Object array = Array.newInstance(compType, coll.size());
        int idx = 0;
        for (Iterator itr = coll.iterator(); itr.hasNext(); idx++)
            Array.set(array, idx, itr.next());
        return array;
    }

    /**
     * Add the primary key conditions of the superclass mapping, bypassing
     * any overrides.
     */
    private void superWherePrimaryKey(Select sel, KodoStateManager sm) {
        // Exposed so the static nested LRSProxyCollection can add the owner's key conditions
        // through its owner reference.
        super.wherePrimaryKey(sel, sm);
    }

    /**
     * Iterator over query results.
     */
    private class ResultIterator
        implements Iterator, Closeable {

        private final JDBCStoreManager _store;
        private final JDBCFetchConfiguration _fetch;
        private final Result _res;
        private final Joins _joins;

        /**
         * Null means the next row hasn't been checked yet, so repeated hasNext calls advance the
         * result only once.
         */
        private Boolean _next = null;

        public ResultIterator(JDBCStoreManager store, JDBCFetchConfiguration fetch,
            Result res, Joins joins) {
            _store = store;
            _fetch = fetch;
            _res = res;
            _joins = joins;
        }

        public boolean hasNext() {
            if (_next == null) {
                try {
                    // Iterator methods can't throw SQLException, so it is converted to a datastore
                    // exception.
                    _next = (_res.next()) ? Boolean.TRUE : Boolean.FALSE;
                } catch (SQLException se) {
                    throw SQLExceptions.getDataStore(se, getDBDictionary());
                }
            }
            return _next.booleanValue();
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();
            try {
                // Cleared so the next hasNext call advances the result again.
                _next = null;
                return loadProjection(_store, _fetch, _res, _joins);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, getDBDictionary());
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            // Forcing false keeps hasNext from touching the result after it is closed.
            _next = Boolean.FALSE;
            _res.close();
        }
    }

    /**
     * Large result set proxy collection.
     */
    protected static class LRSProxyCollection
        extends AbstractLRSProxyCollection {

        private final AbstractCollectionFieldMapping owner;

        public LRSProxyCollection(AbstractCollectionFieldMapping owner) {
            // LRS collections keep order whenever the field has an order column, whether it was
            // explicitly marked ordered or ordering is the default.
            super(owner.getDeclaredElementType(),
                owner.getOrderColumn() != null);
            this.owner = owner;
        }

        protected int count() {
            // Each query needs the owning instance; without one a user exception is raised.
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            owner.superWherePrimaryKey(sel, sm);
            try {
                // Counts the rows matching the owner's key conditions.
                return store.getCount(sel);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, owner.getDBDictionary());
            }
        }

        protected boolean has(Object obj) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            owner.superWherePrimaryKey(sel, sm);
            // Converted to its stored form; for several columns the value is an array lined up
            // with the columns.
            obj = owner.getDataStoreValue(obj);
            Column[] cols = owner.getColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) obj;
            SQLBuffer sql = new SQLBuffer(owner.getDBDictionary());

            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(sel.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append(obj == null ? " IS " : " = ").appendValue(obj, cols[i]);
                else
                    sql.append(vals[i] == null ? " IS " : " = ").
                        appendValue(vals[i], cols[i]);
            }

            sel.where(sql);

            try {
                return store.getCount(sel) > 0;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, owner.getDBDictionary());
            }
        }

        protected Iterator itr() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch =
                (JDBCFetchConfiguration) store.getPersistenceManager().
                getFetchConfiguration();

            Select sel = new Select(store.getConfiguration());
            // Marked as a large result set query, since elements are streamed through
            // ResultIterator.
            sel.setLRS(true);
            owner.superWherePrimaryKey(sel, sm);

            Joins joins = owner.joinRelation(sel.newJoins());
            owner.selectProjection(sel, store, fetch, 1, joins);

            if (owner._orderColumn != null) {
                // Selected and sorted only with an order column, so unordered elements come back
                // in database order.
                sel.select(owner._orderColumn);
                sel.orderBy(owner._orderColumn, true);
            }

            try {
                Result res = sel.execute(store, fetch);
                // The result stays open and is closed through the iterator's close.
                return owner.new ResultIterator(store, fetch, res, joins);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, owner.getDBDictionary());
            }
        }

        private KodoStateManager assertOwner() {
            KodoStateManager sm = getOwner();
            if (sm == null)
                throw new UserException(_loc.get("lrs-no-owner", owner));
            return sm;
        }

        private JDBCStoreManager getStoreManager() {
            // Resolves the store manager through the owner's persistence manager each time it is
            // called.
            return (JDBCStoreManager) ((KodoPersistenceManagerSPI)
                getOwner().getPersistenceManager()).getStoreManager(true);
        }
    }
}
