package kodo.jdbc.runtime;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.VersionIndicator;
import kodo.jdbc.meta.VirtualFieldMapping;
import kodo.jdbc.query.JDBCQuery;
import kodo.jdbc.query.SQLQuery;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.ResultSetResult;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.SQLResultObjectProvider;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.query.JDOQLQuery;
import kodo.query.KodoQuery;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.KodoStateManagerSPI;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;
import kodo.util.GeneralException;
import kodo.util.Id;

/**
 * Store manager over a relational database: loads instances with selects
 * built by their class and field mappings, writes them through the
 * configured {@link UpdateManager}, and keeps a connection for the length
 * of each datastore transaction.
 *
 * @nojavadoc
 */
public class JDBCStoreManager
    implements StoreManager {

    private KodoPersistenceManagerSPI _pm = null;
    private JDBCConfiguration _conf = null;
    private DBDictionary _dict = null;
    private DataSource _ds = null;
    /**
     * In this class the second data source is used only by sequence generators.
     */
    private DataSource _ds2 = null;
    /**
     * The connection of the current datastore transaction, or null when there is none.
     */
    private Connection _conn = null;

    public void setPersistenceManager(KodoPersistenceManagerSPI pm) {
        _pm = pm;
        _conf = (JDBCConfiguration) pm.getConfiguration();
        _dict = _conf.getDBDictionaryInstance();
        _ds = _conf.getDataSource(pm);
        _ds2 = _conf.getDataSource2(pm);
    }

    public KodoPersistenceManagerSPI getPersistenceManager() {
        return _pm;
    }

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    ////////////////
    // Connections
    ////////////////

    public void begin() {
        try {
            // With retain mode 2, the connection from the previous transaction is reused.
            if (_conn == null)
                _conn = _ds.getConnection();
            // Turns off autocommit so that everything until commit or rollback forms one database
            // transaction.
            _conn.setAutoCommit(false);
            // -1 leaves the isolation level at the driver's setting.
            if (_conf.getTransactionIsolationConstant() != -1)
                _conn.setTransactionIsolation(_conf.
                    getTransactionIsolationConstant());
        } catch (SQLException se) {
            // On any failure the connection is dropped, so the next begin gets a new one.
            close();
            throw SQLExceptions.getDataStore(se, _dict);
        }
    }

    public void commit() {
        try {
            _conn.commit();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        } finally {
            // Runs even when commit throws, so the connection is released or kept by the retain
            // mode either way.
            endTransaction();
        }
    }

    public void rollback() {
        try {
            _conn.rollback();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        } finally {
            endTransaction();
        }
    }

    /**
     * With retain mode persistence-manager (2) the connection stays open
     * until the persistence manager closes.
     */
    private void endTransaction() {
        if (_pm.getConnectionRetainMode() != 2)
            close();
    }

    /**
     * A connection to use and close: the connection of the datastore
     * transaction, which stays open when closed, or a new one.
     */
    public Connection getJDBCConnection() {
        try {
            // With no transaction open, the caller gets a new connection of its own and must close
            // it.
            if (_conn == null)
                return _ds.getConnection();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        }
        final Connection conn = _conn;
        // Callers may always close what they get. On the proxy, close does nothing and every other
        // call goes to the transaction's connection.
        return (Connection) Proxy.newProxyInstance(getClass().
            getClassLoader(), new Class[]{ Connection.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method,
                    Object[] args)
                    throws Throwable {
                    if ("close".equals(method.getName()))
                        return null;
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException ite) {
                        // Unwrapped so that callers see the SQLException itself, not the
                        // reflection wrapper.
                        throw ite.getTargetException();
                    }
                }
            });
    }

    public Object getClientConnection() {
        return getJDBCConnection();
    }

    public void close() {
        if (_conn == null)
            return;
        try {
            _conn.close();
        } catch (SQLException se) {
        }
        // Reset even if close threw, so a later begin opens a new connection.
        _conn = null;
    }

    ////////////
    // Loading
    ////////////

    public boolean exists(KodoStateManager sm, Object context) {
        // A non-null context counts as existence, and no query is made.
        if (context != null)
            return true;
        Select sel = new Select(_conf);
        sel.wherePrimaryKey(sm.getObjectId(), (ClassMapping)
            sm.getMetaData());
        try {
            return sel.getCount(this) > 0;
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        }
    }

    public boolean initialize(KodoStateManagerSPI sm, JDOState state,
        FetchConfiguration fetch, Object context) {
        JDBCFetchConfiguration jfetch = (JDBCFetchConfiguration) fetch;
        try {
            // The instance is read from a row of an outer result. The context joins are set so
            // that its columns resolve under them, and they are restored afterwards so the outer
            // caller can go on reading.
            if (context instanceof ResultContext) {
                ResultContext ctx = (ResultContext) context;
                Joins prev = ctx.res.setContext(ctx.joins);
                try {
                    initialize(sm, state, ctx.mapping, jfetch, ctx.res);
                } finally {
                    ctx.res.setContext(prev);
                }
                return true;
            }

            ClassMapping mapping = (ClassMapping) _conf.getMetaDataRepository().
                getMetaData(sm.getObjectId(), _pm.getClassLoader(), true);
            // True means the mapping loaded the instance itself, and no select is needed.
            if (mapping.load(sm, this, state, jfetch))
                return true;
            Select sel = new Select(_conf);
            sel.select(mapping, 1, this, jfetch, 0, null);
            sel.wherePrimaryKey(sm.getObjectId(), mapping);
            Result res = sel.execute(this, jfetch);
            try {
                // No row means no instance has this id.
                if (!res.next())
                    return false;
                initialize(sm, state, mapping, jfetch, res);
                return true;
            } finally {
                res.close();
            }
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        } catch (ClassNotFoundException cnfe) {
            throw new GeneralException(cnfe.toString(), cnfe);
        }
    }

    /**
     * Initialize the state manager with the class of the row and load the
     * values of the row.
     */
    private void initialize(KodoStateManagerSPI sm, JDOState state,
        ClassMapping mapping, JDBCFetchConfiguration fetch, Result res)
        throws SQLException, ClassNotFoundException {
        ClassIndicator ind = mapping.getClassIndicator();
        // A class indicator picks the actual subclass from the row. Without one, the mapping's own
        // type is used.
        sm.initialize((ind == null) ? mapping.getDescribedType()
            : ind.getClass(this, mapping, res), state);
        // The state manager's metadata is used, not mapping, because it may now describe a
        // subclass.
        load(sm, (ClassMapping) sm.getMetaData(), fetch, res);
    }

    /**
     * Load the version and the fields found in the current row.
     */
    private void load(KodoStateManager sm, ClassMapping mapping,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        if (mapping.load(sm, this, fetch, res))
            return;
        VersionIndicator vers = mapping.getVersionIndicator();
        if (vers != null)
            vers.load(sm, this, res);
        FieldMapping[] fields = mapping.getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (!sm.getLoaded().get(i)
                && !(fields[i] instanceof VirtualFieldMapping))
                fields[i].load(sm, this, fetch, res);
        if (vers != null)
            vers.postLoad(sm, this);
    }

    public boolean load(KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, int lockLevel, Object context) {
        JDBCFetchConfiguration jfetch = (JDBCFetchConfiguration) fetch;
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        FieldMapping[] fms = mapping.getFieldMappings();
        try {
            // the row is read for the selectable fields, or to learn the
            // version; other fields load themselves below
            Select sel = new Select(_conf);
            sel.selectPrimaryKey(mapping, true);
            if (mapping.getVersionIndicator() != null)
                mapping.getVersionIndicator().select(sel, mapping);
            // An unknown version forces the query on its own. Otherwise, any field whose select
            // gives an index of 0 or more forces it.
            boolean selected = sm.getVersion() == null;
            for (int i = fields.nextSetBit(0); i >= 0;
                i = fields.nextSetBit(i + 1))
                if (!(fms[i] instanceof VirtualFieldMapping)
                    && fms[i].supportsSelect(sel, 3, sm, this, jfetch))
                    selected |= fms[i].select(sel, sm, this, jfetch, 0) >= 0;
            if (selected) {
                sel.wherePrimaryKey(sm.getObjectId(), mapping);
                Result res = sel.execute(this, jfetch);
                try {
                    // The row is gone, so the instance no longer exists.
                    if (!res.next())
                        return false;
                    load(sm, mapping, jfetch, res);
                } finally {
                    res.close();
                }
            }
            // Fields that the row did not fill load themselves, one by one.
            for (int i = fields.nextSetBit(0); i >= 0;
                i = fields.nextSetBit(i + 1))
                if (!sm.getLoaded().get(i)
                    && !(fms[i] instanceof VirtualFieldMapping))
                    fms[i].load(sm, this, jfetch);
            return true;
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        }
    }

    /**
     * The instance with the given oid, or null if there is none.
     */
    public Object load(Object oid, JDBCFetchConfiguration fetch) {
        return _pm.find(oid, fetch, null);
    }

    /**
     * The instance of the mapping whose values are in the current row of
     * the result under the given joins, or null if its key is null.
     */
    public Object load(ClassMapping mapping, JDBCFetchConfiguration fetch,
        ResultSetResult res, Joins joins)
        throws SQLException {
        Object oid = mapping.getObjectId(this, res, null, joins);
        // A null id means the row holds no instance under these joins.
        if (oid == null)
            return null;
        // The context lets initialize fill the instance from this row instead of selecting again.
        return _pm.find(oid, fetch, new ResultContext(mapping, res, joins));
    }

    /**
     * The number of rows the select gives.
     */
    public int getCount(Select sel)
        throws SQLException {
        return sel.getCount(this);
    }

    public ResultObjectProvider executeExtent(ClassMetaData meta,
        boolean subclasses, FetchConfiguration fetch) {
        JDBCFetchConfiguration jfetch = (JDBCFetchConfiguration) fetch;
        ClassMapping mapping = (ClassMapping) meta;
        // With subclasses, every non-virtual mapping is used. A virtual mapping on its own gives
        // no mappings and so an empty list.
        ClassMapping[] mappings = (subclasses) ? mapping.getNonVirtualMappings()
            : (mapping.isVirtualMapping()) ? new ClassMapping[0]
            : new ClassMapping[]{ mapping };
        try {
            // One mapping is streamed. Several are read fully into memory and joined into one
            // list.
            if (mappings.length == 1)
                return executeExtent(mappings[0], subclasses, jfetch);

            List objs = new ArrayList();
            for (int i = 0; i < mappings.length; i++) {
                ResultObjectProvider rop = executeExtent(mappings[i],
                    subclasses, jfetch);
                try {
                    rop.open();
                    while (rop.next())
                        objs.add(rop.getResultObject());
                } finally {
                    // Each provider is closed even when reading it fails.
                    rop.close();
                }
            }
            return new ListResultObjectProvider(objs);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se, _dict);
        } catch (Exception e) {
            throw new GeneralException(e.toString(), e);
        }
    }

    private ResultObjectProvider executeExtent(ClassMapping mapping,
        boolean subclasses, JDBCFetchConfiguration fetch)
        throws SQLException {
        // A range of 0 to Long.MAX_VALUE asks for all rows. Null means the mapping leaves loading
        // to the select below.
        ResultObjectProvider rop = mapping.load(this, subclasses, fetch, 0,
            Long.MAX_VALUE);
        if (rop != null)
            return rop;
        Select sel = new Select(_conf);
        sel.select(mapping, (subclasses) ? 1 : 0, this, fetch, 0, null);
        return new SQLResultObjectProvider(mapping, this, fetch,
            sel.execute(this, fetch));
    }

    //////////////
    // Writing
    //////////////

    public Collection flush(Collection sms) {
        return _conf.getUpdateManagerInstance().flush(sms, this);
    }

    /**
     * Datastore ids come from the class's sequence, unless its key column
     * is auto-increment and the id is known once the row is inserted.
     */
    public void assignObjectId(KodoStateManager sm) {
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        Column[] pks = mapping.getPrimaryKeyColumns();
        // Only the first key column is checked. If it is auto-increment, the id stays unset here.
        if (pks.length > 0 && pks[0].isAutoIncrement())
            return;
        sm.setObjectId(newDataStoreId(getSequenceGenerator(mapping).next(),
            mapping));
    }

    ////////////////
    // Identities
    ////////////////

    /**
     * A datastore id from a number or the string form of an id.
     */
    public Object newDataStoreId(Object val, ClassMetaData meta) {
        // Fractions are cut off by longValue, so 3.9 gives 3.
        if (val instanceof Number)
            return newDataStoreId(((Number) val).longValue(),
                (ClassMapping) meta);
        // Only the text before the first dash is parsed, so "15-x" gives 15. Text that is not a
        // number throws NumberFormatException.
        String str = val.toString();
        int dash = str.indexOf('-');
        return newDataStoreId(Long.parseLong((dash == -1) ? str
            : str.substring(0, dash)), (ClassMapping) meta);
    }

    public Object newDataStoreId(long id, ClassMapping mapping) {
        return new Id(mapping.getDescribedType(), id);
    }

    public Class getPersistenceCapableClass(Object oid) {
        // Ids of any other kind give null.
        return (oid instanceof Id) ? ((Id) oid).getType() : null;
    }

    public SequenceGenerator getSequenceGenerator(ClassMetaData meta) {
        final ClassMapping mapping = (ClassMapping) meta;
        // The factory is looked up once, and every call of the generator goes to it with the
        // second data source.
        final SequenceFactory seq = mapping.getSequenceFactoryInstance();
        return new SequenceGenerator() {
            public Number getNext() {
                return new Long(next());
            }

            public long next() {
                try {
                    return seq.getNext(mapping, _ds2);
                } catch (Exception e) {
                    throw new GeneralException(e.toString(), e);
                }
            }

            public boolean ensureCapacity(int additional) {
                try {
                    return seq.ensureCapacity(additional, mapping, _ds2);
                } catch (Exception e) {
                    throw new GeneralException(e.toString(), e);
                }
            }
        };
    }

    //////////
    // Other
    //////////

    /**
     * JDOQL queries run as SQL; SQL queries are available too.
     */
    public KodoQuery newQuery(String language) {
        if (JDOQLQuery.LANGUAGE.equals(language))
            return new JDBCQuery(_pm);
        if (SQLQuery.LANGUAGE.equals(language))
            return new SQLQuery(_pm);
        // Null for any other language.
        return null;
    }

    public FetchConfiguration newFetchConfiguration() {
        return new JDBCFetchConfiguration();
    }

    public int compareVersion(KodoStateManager sm, Object v1, Object v2) {
        VersionIndicator vers = ((ClassMapping) sm.getMetaData()).
            getVersionIndicator();
        // With no version indicator, versions always compare as the same.
        return (vers == null) ? VERSION_SAME : vers.compareVersion(v1, v2);
    }

    public Object detachVersion(KodoStateManager sm) {
        return sm.getVersion();
    }

    public Object attachVersion(KodoStateManager sm, Serializable detached) {
        // The detached version is taken back as it is.
        return detached;
    }

    /**
     * A row of a result to initialize a state manager from.
     */
    private static class ResultContext {

        final ClassMapping mapping;
        final ResultSetResult res;
        final Joins joins;

        public ResultContext(ClassMapping mapping, ResultSetResult res,
            Joins joins) {
            this.mapping = mapping;
            this.res = res;
            this.joins = joins;
        }
    }
}
