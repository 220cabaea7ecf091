/*
 * Maps a Java Map field onto its own table and loads it either eagerly into a proxy map or lazily
 * through a large-result-set proxy. map() names that table after the owner table and the field,
 * and links it back to the owner with a foreign key. load() reads rows from one or two result sets
 * returned by the subclass's getResults, taking keys from the first and values from the last and
 * pairing them row by row. Subclasses supply the key and value selects and decide whether one or
 * two result sets are used. LRSProxyMap answers size, key lookups, reverse value lookups and
 * iteration with fresh queries restricted to the owner's primary key, and ResultIterator walks the
 * results lazily.
 */
package kodo.jdbc.meta;

import com.belridex.util.Closeable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.AbstractLRSProxyMap;
import kodo.util.UserException;

import serp.util.Localizer;

public abstract class AbstractMapFieldMapping
    extends ContainerFieldMapping {
    
    static final String ATTR_KEYCOL = "key-column";
    static final String ATTR_VALCOL = "value-column";

    /**
     * Package message source, used here for the error raised when an LRS map has no owner.
     */
    private static final Localizer _loc = Localizer.forPackage
        (AbstractMapFieldMapping.class);

    public AbstractMapFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Fails with an invalid-mapping exception for non-map fields before any superclass mapping
     * work is done.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // 13 is the type code for map fields
        if (getTypeCode() != 13)
            throw Mappings.invalidMapping("not-map", this,
                AbstractMapFieldMapping.class);
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Returns false without touching the schema when the field is not a map or the superclass
     * declines; only then does it add the map table.
     */
    public boolean map() {
        // 13 is the type code for map fields
        if (getTypeCode() != 13)
            return false;
        if (!super.map())
            return false;

        // create reference back to owner table  
        Table ownerTable = getOwnerTable();
        String tableName = ownerTable.getName();
        // Keeps at most five characters of the owner table name, and Math.min avoids an
        // out-of-range substring for shorter names; e.g. owner "EMPLOYEE" and field "tasks" give
        // "EMPLO_tasks" before the dictionary makes it valid.
        int len = Math.min(tableName.length(), 5);
        tableName = tableName.substring(0, len);
        tableName = 
            getDBDictionary().getValidTableName(tableName + "_" + getName(), 
                ownerTable.getSchema());
        // The new table goes into the owner's schema, and createRefForeignKey ties its rows back
        // to the owning row.
        Table table = ownerTable.getSchema().addTable(tableName);
        createRefForeignKey(table);
        return true;
    }

    public Joins joinKey(Joins joins) {
        return super.join(joins, true);
    }
    
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // For large result sets nothing is queried now; the field gets an LRSProxyMap that queries
        // on demand.
        if (isLRS()) {
            ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                .storeObjectField(getIndex(), new LRSProxyMap(this));
            return;
        }

        // Asks for two results. res[0] supplies keys and the last result supplies values, so with
        // a single result both come from the same rows.
        Result[] res = getResults(sm, store, fetch, 2, false);
        Joins keyJoins = joinKeyRelation(res[0].newJoins());
        Joins valJoins = joinRelation(res[res.length - 1].newJoins());

        try {
            Map map = (Map) sm.newProxy(getIndex());
            Object key;
            Object val;
            // With one result only res[0] advances; with two, both advance in step and the loop
            // stops when either runs out, e.g. three key rows and two value rows yield two
            // entries. Short-circuiting means res[1] is not advanced once res[0] is exhausted.
            while (res[0].next() && (res.length <= 1 || res[1].next())) {
                key = loadKeyProjection(store, fetch, res[0], keyJoins);
                val = loadProjection(store, fetch, res[res.length - 1],
                    valJoins);
                // Rows with duplicate keys overwrite one another, so the last row read wins.
                map.put(key, val);
            }
            sm.storeObject(getIndex(), map);
        } finally {
            // Every result is closed even when loading throws.
            for (int i = 0; i < res.length; i++)
                res[i].close();
        }
    }

    /**
     * Select joins to load the key or keys from the database.
     */
    protected abstract void selectKeys(Select sel, KodoStateManager sm, 
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins);

    /**
     * Select joins to load the key-value.
     */
    protected abstract void selectValues(Select sel, KodoStateManager sm, 
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Joins joins);

    /**
     * Return a set of results for this mapping. The number of results can
     * be two or one, depending on whether the key-value pair is stored in
     * a single table or two. Note that number of results returned may be
     * larger than <code>max</code>.
     */
    protected abstract Result[] getResults(KodoStateManager sm, 
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int max, 
        boolean lrs)
        throws SQLException;

    /**
     * Simple key-value object holder.
     */
    private static class Entry
        implements Map.Entry {

        /**
         * Filled in directly by ResultIterator.next.
         */
        public Object key;
        public Object val;

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return val;
        }

        /**
         * Entries are read-only and always reject a new value.
         */
        public Object setValue(Object val) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * LRS iterator over key-value pairs.
     */
    private class ResultIterator
        implements Iterator, Closeable {

        private final JDBCStoreManager _store;
        private final JDBCFetchConfiguration _fetch;
        private final Result[] _res;
        private final Joins _keyJoins;
        private final Joins _valJoins;
        /**
         * Caches whether another row exists: null means the cursor has not been advanced for the
         * next element yet, so hasNext advances at most once per element.
         */
        private Boolean _next = null;

        public ResultIterator(JDBCStoreManager store,
            JDBCFetchConfiguration fetch, Result[] res, Joins keyJoins,
            Joins valJoins) {
            _store = store;
            _fetch = fetch;
            _res = res;
            _keyJoins = keyJoins;
            _valJoins = valJoins;
        }

        public boolean hasNext() {
            if (_next == null) {
                try {
                    _next = (_res[0].next()) ? Boolean.TRUE : Boolean.FALSE;
                    // With two results the second cursor moves in step with the first; unlike
                    // load(), its return value is not checked.
                    if (_next && _res.length == 2)
                        _res[1].next();
                } catch (SQLException se) {
                    // Iterator methods cannot throw checked exceptions, so SQL errors are rethrown
                    // as datastore exceptions.
                    throw SQLExceptions.getDataStore(se, getDBDictionary());
                }
            }
            return _next;
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException();

            Entry entry = new Entry();
            try {
                // Clearing the cache makes the following hasNext advance the cursors again; next()
                // calls hasNext itself, so callers need not.
                _next = null;
                entry.key = loadKeyProjection(_store, _fetch, _res[0],
                    _keyJoins);
                entry.val = loadProjection(_store, _fetch,
                    _res[_res.length - 1], _valJoins);
                return entry;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, getDBDictionary());
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            // Marks the iterator exhausted so later hasNext calls return false without reading
            // closed results.
            _next = Boolean.FALSE;
            for (int i = 0; i < _res.length; i++)
                _res[i].close();
        }
    }

    /**
     * LRS map impl.
     */
    protected static class LRSProxyMap
        extends AbstractLRSProxyMap {

        private final AbstractMapFieldMapping mapping;

        public LRSProxyMap(AbstractMapFieldMapping mapping) {
            // Declared key and element types of the field are handed to the base proxy map.
            super(mapping.getDeclaredKeyType(), mapping.getDeclaredElementType());
            this.mapping = mapping;
        }

        /**
         * Counts the map's rows by restricting a select to the owner's primary key.
         */
        protected synchronized int count() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);
            try {
                return store.getCount(sel);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, mapping.getDBDictionary());
            }
        }

        /**
         * Answers containsKey with a count query on the owner's rows whose key columns match the
         * given key.
         */
        protected boolean hasKey(Object key) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);

            // contains key - could be compound, so we have to iterate over
            // each column in the key, matching them with each other
            key = mapping.getKeyDataStoreValue(key);
            Column[] cols = mapping.getKeyColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) key;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(sel.getColumnAlias(cols[i]));
                // Null parts are compared with IS because = never matches NULL in SQL; e.g. key
                // columns A and B with {7, null} build A's alias = 7 AND B's alias IS followed by
                // the null value.
                if (vals == null)
                    sql.append((key == null) ? " IS " : " = ").
                        appendValue(key, cols[i]);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i], cols[i]);
            }

            sel.where(sql);
            try {
                return store.getCount(sel) > 0;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, mapping.getDBDictionary());
            }
        }

        /**
         * Reverse lookup: several keys may hold the same value, so all matching keys are returned,
         * or an empty list if none match.
         */
        protected Collection keys(Object val) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);

            // match value - could be compound, so we have to iterate over
            // each column in the value, matching them with each other
            val = mapping.getDataStoreValue(val);
            // Matches against the value columns, using the same scalar-or-array convention as the
            // key lookups.
            Column[] cols = mapping.getColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) val;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(sel.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((val == null) ? " IS " : " = ").
                        appendValue(val, cols[i]);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i], cols[i]);
            }
            sel.where(sql);

            // Key joins and key selects are added only after the where clause is built, and the
            // same joins are used to read each key.
            Joins joins = mapping.joinKeyRelation(sel.newJoins());
            mapping.selectKeys(sel, sm, store, fetch, joins);

            Result res = null;
            Collection keys = new ArrayList(3);
            try {
                res = sel.execute(store, fetch);
                while (res.next())
                    keys.add(mapping.loadKeyProjection(store, fetch, res, 
                        joins));
                return keys;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, mapping.getDBDictionary());
            } finally {
                if (res != null)
                    res.close();
            }
        }

        /**
         * Looks up a key's value with the same key-column matching as hasKey, then selects value
         * columns.
         */
        protected Object value(Object key) {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();
            Select sel = new Select(store.getConfiguration());
            mapping.superWherePrimaryKey(sel, sm);

            // get value - could be compound, so we have to iterate over
            // each column in the key, matching them with each other
            key = mapping.getKeyDataStoreValue(key);
            Column[] cols = mapping.getKeyColumns();
            Object[] vals = (cols.length == 1) ? null : (Object[]) key;
            SQLBuffer sql = new SQLBuffer(mapping.getDBDictionary());
            for (int i = 0; i < cols.length; i++) {
                if (i > 0)
                    sql.append(" AND ");
                sql.append(sel.getColumnAlias(cols[i]));
                if (vals == null)
                    sql.append((key == null) ? " IS " : " = ").
                        appendValue(key, cols[i]);
                else
                    sql.append((vals[i] == null) ? " IS " : " = ").
                        appendValue(vals[i], cols[i]);
            }
            sel.where(sql);

            Joins joins = mapping.joinRelation(sel.newJoins());
            mapping.selectValues(sel, sm, store, fetch, joins);

            Result res = null;
            try {
                res = sel.execute(store, fetch);
                // Only the first matching row is used; a missing key returns null, as a
                // null-valued entry would.
                if (res.next())
                    return mapping.loadProjection(store, fetch, res, joins);
                return null;
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, mapping.getDBDictionary());
            } finally {
                if (res != null)
                    res.close();
            }
        }

        /**
         * Requests one result in LRS mode, though the subclass may still return two; the returned
         * iterator owns the results and releases them through close().
         */
        protected Iterator itr() {
            KodoStateManager sm = assertOwner();
            JDBCStoreManager store = getStoreManager();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) store.
                getPersistenceManager().getFetchConfiguration();
            try {
                Result[] res = mapping.getResults(sm, store, fetch, 1, true);
                Joins keyJoins = mapping.joinKeyRelation(res[0].newJoins());
                Joins valJoins = mapping.joinRelation(res[res.length - 1].
                    newJoins());
                return mapping.new ResultIterator(store, fetch, res, keyJoins,
                    valJoins);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, mapping.getDBDictionary());
            }
        }

        /**
         * Every query method calls this first, so a proxy detached from its owner fails with a
         * user exception instead of querying.
         */
        private KodoStateManager assertOwner() {
            KodoStateManager sm = getOwner();
            if (sm == null)
                throw new UserException(_loc.get("lrs-no-owner", mapping));
            return sm;
        }

        /**
         * Reads the owner without a null check; each caller has already passed assertOwner.
         */
        private JDBCStoreManager getStoreManager() {
            return (JDBCStoreManager) ((KodoPersistenceManagerSPI) getOwner().
                getPersistenceManager()).getStoreManager(true);
        }
    }

    /**
     * Invoke the superclass primary key restriction, bypassing any
     * subclass overrides.
     */
    private void superWherePrimaryKey(Select sel, KodoStateManager sm) {
        // LRSProxyMap is a static nested class and cannot invoke super methods on the mapping
        // itself, so it reaches the inherited primary-key restriction through this helper.
        super.wherePrimaryKey(sel, sm);
    }
}
