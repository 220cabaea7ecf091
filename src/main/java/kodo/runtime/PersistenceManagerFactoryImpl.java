package kodo.runtime;

import org.apache.commons.lang.StringUtils;
import com.belridex.license.License;
import com.belridex.log.Log;
import com.belridex.remote.ServerRunnable;
import com.belridex.remote.Transport;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import kodo.conf.JDOConfiguration;
import kodo.datacache.DataCacheStoreManager;
import kodo.event.InstanceLifecycleListener;
import kodo.event.RemoteCommitEventManager;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.remote.ClientPersistenceManagerFactory;
import kodo.remote.JDOCommandIO;
import kodo.util.GeneralException;
import kodo.util.ImplHelper;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.ReferenceCollection;
import serp.util.ThreadLock;

/**
 * <P>Implementation of the {@link KodoPersistenceManagerFactory} interface.
 * Subclasses implement various ways of loading and obtaining a
 * {@link JDOConfiguration} instance, and instantiating factories.</p>
 */
public abstract class PersistenceManagerFactoryImpl 
    implements KodoPersistenceManagerFactory
{
    protected static PersistenceManagerFactoryImpl getPooledFactory 
        (Properties props)
    {
        return (PersistenceManagerFactoryImpl) _pool.get (props);
    }
    
    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerFactoryImpl.class);

    // pool of PMFs for resolution during deserialization
    private static final Map _pool = Collections.synchronizedMap(new HashMap());

    private final JDOConfiguration _conf;
    private transient boolean _frozen = false;
    private final ThreadLock _lock = new ThreadLock();
    private transient UserException _closed = null;

    private transient Map _transactional = new HashMap();
    private transient Collection _pms = new ReferenceCollection(2);

    private transient Transport.Server _server = null;
    private transient Thread _serverThread = null;
    private transient Map _lifecycleListeners = null;
    private transient Map _loadedLoaders = new WeakHashMap();
    
    /**
     * Constructor; pass in the configuration to use.
     */
    protected PersistenceManagerFactoryImpl(JDOConfiguration conf) {
        _conf = conf;
    }

    public JDOConfiguration getConfiguration() {
        return _conf;
    }

    public PersistenceManager getPersistenceManager() {
        return getPersistenceManager(getConnectionUserName(), 
            getConnectionPassword());
    }

    public PersistenceManager getPersistenceManager(String user, String pass) {
        return getPersistenceManager(user, pass, _conf.isTransactionModeManaged(),
            _conf.getConnectionRetainModeConstant());
    }
    
    public KodoPersistenceManager getPersistenceManager(boolean managed, 
        int connRetainMode) {
        return getPersistenceManager(getConnectionUserName(),
            getConnectionPassword(), managed, connRetainMode);
    }
    
    public KodoPersistenceManager getPersistenceManager(String user, String pass,
        boolean managed, int connRetainMode) {
        lock();
        try {
            assertOpen();
            freeze();

            PersistenceManagerImpl pm = findPersistenceManager(user, pass, managed);
            // A reused transactional pm skips store-manager wrapping, listener registration and
            // class loading, but is still added to _pms again below.
            if (pm == null) {
                // create the store manager, wrapping it as configured
                StoreManager sm = newStoreManager();
                // The wrap order matters. The data cache wraps the raw store, and when the license
                // has capability 8194 the ROP manager wraps the cache, so it sits outermost.
                if (_conf.getDataCacheManager().isCachingEnabled())
                    sm = new DataCacheStoreManager(sm);
                if (_conf.getLicense().hasCapabilities(8194))
                    sm = new ROPStoreManager(sm);
                
                // instantiate a pm
                pm = newPersistenceManager(user, pass);
                pm.initialize(this, sm, user, pass, managed, connRetainMode);

                addInstanceLifecycleListeners(pm);
                RemoteCommitEventManager remote = _conf.getRemoteCommitEventManager();
                if (remote.areRemoteEventsEnabled())
                    pm.registerListener(remote);
                
                loadPersistentClasses(pm.getClassLoader());
            }

            // add to collection
            _pms.add(pm);
            return pm;
        } catch (JDOException jde) {
            throw jde;
        } catch (RuntimeException re) {
            // Non-JDO runtime failures are wrapped so that callers see only JDOExceptions.
            // JDOExceptions pass through unchanged.
            throw new GeneralException(re.toString(), re);
        } finally {
            unlock();
        }
    }

    /**
     * Add any configured instance lifecycle listeners to the newly-created
     * persistence manager.
     */
    protected void addInstanceLifecycleListeners(PersistenceManagerImpl pm) {
        if (_lifecycleListeners == null || _lifecycleListeners.isEmpty())
            return;
        Map.Entry entry;
        for (Iterator itr = _lifecycleListeners.entrySet().iterator();
            itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            pm.addInstanceLifecycleListener((InstanceLifecycleListener) 
                entry.getKey(), (Class[]) entry.getValue());
        }
    }
    
    /**
     * Perform any startup actions for registered classes. This method is
     * called whenever a new persistence manager is created.
     *
     * @return a collection of all classes loaded
     */
    protected Collection loadPersistentClasses(ClassLoader pmLoader) {
        // Classes are loaded once per pm class loader. The WeakHashMap lets an unused loader be
        // collected, and the null value only marks presence.
        if (_loadedLoaders.containsKey(pmLoader))
            return Collections.EMPTY_LIST;

        String[] classNames = _conf.getPersistentClassesList();
        if (classNames.length == 0)
            return Collections.EMPTY_LIST;

        ClassLoader loader = _conf.getClassResolverInstance().
            getClassLoader(getClass(), pmLoader);
        List classes = new ArrayList(classNames.length);
        for (int i = 0; i < classNames.length; i++) {
            try {
                classes.add(Class.forName(classNames[i], true, loader));
            } catch (Throwable t) {
                _conf.getLog("kodo.Runtime").warn(t, t);
            }
        }
        // The loader is marked as done even when some classes failed to load. Failures are logged
        // as warnings and are not retried for that loader.
        _loadedLoaders.put(pmLoader, null);
        return classes;
    }

    /**
     * Start a daemon thread serving the configured transport with a
     * {@link kodo.remote.JDOCommandIO}.
     */
    public boolean startPersistenceManagerServer() {
        lock();
        try {
            if (_server != null)
                throw new UserException(_loc.get("server-running"));
            
            Transport trans = _conf.getPersistenceManagerServerInstance();
            // Client-side factories never serve. A null transport or a null server returns false
            // without setting _server, so a later call may try again.
            if (trans == null || this instanceof ClientPersistenceManagerFactory)
                return false;

            // freeze() may re-enter this method. Because _frozen is already true at that point,
            // the re-entry returns immediately instead of recursing.
            freeze();
            _server = trans.getServer();
            if (_server == null)
                return false;

            JDOCommandIO io = new JDOCommandIO(this);
            _serverThread = new Thread(
                new ServerRunnable(_server, io),
                "Persistence Manager Server");
            // As a daemon thread, the server does not keep the JVM alive on its own.
            _serverThread.setDaemon(true);
            _serverThread.start();
            return true;
        } catch (JDOException jde) {
            throw jde;
        } catch (Exception e) {
            throw new GeneralException(_loc.get("start-transport",
                _conf.getPersistenceManagerServer()), e);
        } finally {
            unlock();
        }
    }

    /**
     * Join the server thread.
     */
    public boolean joinPersistenceManagerServer () {
        // This method takes no lock and blocks until the server thread ends. An interrupt is
        // rethrown as a GeneralException.
        if (_serverThread == null)
            return false;
        try {
            _serverThread.join ();
        } catch (InterruptedException ie) {
            throw new GeneralException
                (ie.toString(), ie);
        }
        return true;
    }

    /**
     * Stop the server thread.
     */
    public boolean stopPersistenceManagerServer() {
        if (_server == null)
            return false;
        try {
            _server.close();
        } catch (Exception e) {
            // failures while closing the server are ignored
        }
        // _serverThread is assumed non-null whenever _server is non-null. The start method sets
        // both together, and this method clears both together.
        _serverThread.interrupt();
        _server = null;
        _serverThread = null;
        return true;
    }

    /**
     * Returns true if a server is running.
     */
    public boolean isPersistenceManagerServerRunning() {
        return (_server != null);
    }

    public void addInstanceLifecycleListener(InstanceLifecycleListener listener,
        Class[] classes) {
        lock();
        try {
            assertOpen();
            if (_lifecycleListeners == null)
                _lifecycleListeners = new HashMap(7);
            // Adding a listener again replaces its class array. The listener takes effect only for
            // pms created after this call.
            _lifecycleListeners.put(listener, classes);
        } finally {
            unlock();
        }
    }

    public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) {
        lock();
        try {
            assertOpen();
            if (_lifecycleListeners != null)
                _lifecycleListeners.remove(listener);
        } finally {
            unlock();
        }
    }
    
    public void close() {
        lock();
        try {
            assertNoActiveTransaction();
            // _pms holds references that may be cleared, so iteration can yield null entries.
            Iterator iter = _pms.iterator();
            PersistenceManager pm;
            while (iter.hasNext()) {
                pm = (PersistenceManager) iter.next();
                if (pm != null && !pm.isClosed())
                    pm.close();
            }

            // The pool key is computed the same way as in pool() and readResolve. The entry is
            // removed only if it still maps to this instance, so a newer factory registered under
            // equal properties is left in place.
            Properties props = _conf.toProperties (false);
            synchronized (_pool) {
                if (_pool.get (props) == this)
                    _pool.remove (props);
            }
            
            stopPersistenceManagerServer ();
            _conf.close ();
            // A non-null _closed marks the factory closed. assertOpen attaches it as the cause, so
            // later calls show where the close happened.
            _closed = new UserException ();
        } finally {
            unlock();
        }
    }

    public Properties getProperties() {
        Properties props = new Properties();
        props.setProperty("VendorName", "ExampleVendor");
        props.setProperty("VersionNumber", "3.4.1");
        props.setProperty("VersionId", "kodojdo-3.4.1-20060530-1724 "
            + _conf.getLicense());
        return props;
    }

    public Collection supportedOptions() {
        return Collections.unmodifiableCollection(_conf.supportedOptions());
    }

    /**
     * Return a string that may be used to log on to the underlying database.
     */
    public String getConnectionUserName() {
        return _conf.getConnectionUserName();
    }

    /**
     * Set a string that may be used to log on to the underlying database.
     */
    public void setConnectionUserName(String val) {
        assertOpen();
        _conf.setConnectionUserName(val);
    }

    /**
     * Return a string that may be used to log on to the underlying database.
     */
    public String getConnectionPassword() {
        return _conf.getConnectionPassword();
    }

    /**
     * Set a string that may be used to log on to the underlying database.
     */
    public void setConnectionPassword(String val) {
        assertOpen();
        _conf.setConnectionPassword(val);
    }

    /**
     * Return the url for the database to use.
     */
    public String getConnectionURL() {
        return _conf.getConnectionURL();
    }

    /**
     * Set the url for the database to use.
     */
    public void setConnectionURL(String val) {
        assertOpen();
        _conf.setConnectionURL(val);
    }

    /**
     * Return the class name of the JDBC driver.
     */
    public String getConnectionDriverName() {
        return _conf.getConnectionDriverName();
    }

    /**
     * Set the class name of the JDBC driver.
     */
    public void setConnectionDriverName(String val) {
        assertOpen();
        _conf.setConnectionDriverName(val);
    }
    
    /**
     * Return the jndi name of the {@link javax.sql.DataSource} to use.
     */
    public String getConnectionFactoryName() {
        return _conf.getConnectionFactoryName();
    }

    /**
     * Set the jndi name of the {@link javax.sql.DataSource} to use.
     */
    public void setConnectionFactoryName(String val) {
        assertOpen();
        _conf.setConnectionFactoryName(val);
    }
    
    /**
     * Return the {@link javax.sql.DataSource} instance to use.
     */
    public Object getConnectionFactory() {
        return _conf.getConnectionFactory();
    }

    /**
     * Set the {@link javax.sql.DataSource} instance to use.
     */
    public void setConnectionFactory(Object val) {
        assertOpen();
        _conf.setConnectionFactory(val);
    }
    
    /**
     * Return the jndi name of the {@link javax.sql.DataSource} to use.
     */
    public String getConnectionFactory2Name() {
        return _conf.getConnectionFactory2Name();
    }

    /**
     * Set the jndi name of the {@link javax.sql.DataSource} to use.
     */
    public void setConnectionFactory2Name(String val) {
        assertOpen();
        _conf.setConnectionFactory2Name(val);
    }

    /**
     * Return the {@link javax.sql.DataSource} instance to use.
     */
    public Object getConnectionFactory2() {
        return _conf.getConnectionFactory2();
    }

    /**
     * Set the {@link javax.sql.DataSource} instance to use.
     */
    public void setConnectionFactory2(Object val) {
        assertOpen();
        _conf.setConnectionFactory2(val);
    }

    public boolean getOptimistic() {
        return _conf.getOptimistic();
    }

    public void setOptimistic(boolean val) {
        assertOpen();
        _conf.setOptimistic(val);
    }

    public boolean getRetainValues() {
        return _conf.getRetainValues();
    }

    public void setRetainValues(boolean val) {
        assertOpen();
        _conf.setRetainValues(val);
    }

    public boolean getRestoreValues() {
        return _conf.getRestoreValues();
    }

    public void setRestoreValues(boolean val) {
        assertOpen();
        _conf.setRestoreValues(val);
    }

    public boolean getNontransactionalRead() {
        return _conf.getNontransactionalRead();
    }

    public void setNontransactionalRead(boolean val) {
        assertOpen();
        _conf.setNontransactionalRead(val);
    }

    public boolean getNontransactionalWrite() {
        return _conf.getNontransactionalWrite();
    }

    public void setNontransactionalWrite(boolean val) {
        assertOpen();
        _conf.setNontransactionalWrite(val);
    }

    public boolean getIgnoreCache() {
        return _conf.getIgnoreCache();
    }

    public void setIgnoreCache(boolean val) {
        assertOpen();
        _conf.setIgnoreCache(val);
    }

    public boolean getMultithreaded() {
        return _conf.getMultithreaded();
    }

    public void setMultithreaded(boolean val) {
        assertOpen();
        _conf.setMultithreaded(val);
    }

    /**
     * Resolve this instance to a cached PMF on deserialization so that
     * we don't construct a new PMF with every deserialization.
     */
    protected Object readResolve() throws ObjectStreamException {
        // Deserialization returns the pooled factory with equal properties when one exists.
        // Otherwise this copy rebuilds its transient collections and freezes itself, but it is not
        // added to the pool.
        PersistenceManagerFactoryImpl factory = getPooledFactory
            (_conf.toProperties (false));
        if (factory != null) {
            return factory;
        } else {
            // re-initialize transient members and freeze
            _transactional = new HashMap();
            _pms = new ReferenceCollection(2);
            _loadedLoaders = new WeakHashMap();
            // _closed, _lifecycleListeners and the server fields stay null after deserialization.
            // The deserialized factory therefore starts open, with no listeners and no server.
            this.freeze();
            return this;
        }
    }

    /**
     * Return a new {@link StoreManager}.
     */
    protected abstract StoreManager newStoreManager();

    /**
     * Find an existing persistence manager to reuse, or return null if
     * a new one should be created.
     */
    protected PersistenceManagerImpl findPersistenceManager(String user, String pass,
        boolean managed) {
        // if managed, find a persistence manager based on the current transaction
        if (managed)
            return findTransactionalPersistenceManager(user, pass);
        return null;
    }

    /**
     * Return a new persistence manager. The persistence manager is initialized
     * after it is returned.
     */
    protected PersistenceManagerImpl newPersistenceManager(String user, String pass) {
        PersistenceManagerImpl pm = _conf.newPersistenceManagerImplInstance();
        if (pm == null)
            throw new UserException(_loc.get("no-pm-class", 
                _conf.getPersistenceManagerImpl()));
        return pm;
    }

    /**
     * Perform any additional pre-freeze setup.
     */
    protected void setup() {}

    /**
     * Find a persistence manager associated with the current transaction.
     */
    protected PersistenceManagerImpl findTransactionalPersistenceManager
        (String user, String pass) {
        Transaction trans = null;
        try {
            TransactionManager tm = _conf.getManagedRuntimeInstance().
                getTransactionManager();
            trans = tm.getTransaction();
            // Either status means the thread is not in a live transaction, so the caller creates a
            // fresh pm instead of reusing one.
            if (trans == null || trans.getStatus() == Status.STATUS_NO_TRANSACTION
                || trans.getStatus() == Status.STATUS_UNKNOWN)
                return null;
        } catch (JDOException jde) {
            throw jde;
        } catch (Exception e) {
            throw new GeneralException(e.toString(), e);
        }

        // Both lookups and inserts lock _transactional itself rather than the factory lock,
        // because afterCompletion callbacks arrive from the transaction manager's thread.
        synchronized (_transactional) {
            Collection pms = (Collection) _transactional.get(trans);
            if (pms != null) {
                for (Iterator itr = pms.iterator(); itr.hasNext();) {
                    PersistenceManagerImpl pm = (PersistenceManagerImpl) itr.next();
                    // Reuse within one transaction requires the user and password to match
                    // exactly. StringUtils.equals treats two nulls as equal, so pms created with
                    // null credentials are shared.
                    if (StringUtils.equals(pm.getConnectionUserName(), user)
                        && StringUtils.equals(pm.getConnectionPassword(), pass))
                        return pm;
                }
            }
            return null;
        }
    }

    /**
     * Configure the newly constructed persistence manager instance by
     * copying the factory defaults to it and its transaction.
     */
    protected void configurePersistenceManager(PersistenceManagerImpl pm) {
        javax.jdo.Transaction trans = pm.currentTransaction();
        trans.setOptimistic(getOptimistic());
        trans.setNontransactionalRead(getNontransactionalRead());
        trans.setNontransactionalWrite(getNontransactionalWrite());
        trans.setRetainValues(getRetainValues());
        trans.setRestoreValues(getRestoreValues());
        pm.setIgnoreCache(getIgnoreCache());
        pm.setMultithreaded(getMultithreaded());
        pm.setRetainValuesInOptimistic(_conf.getRetainValuesInOptimistic());
        pm.setObjectLookupMode(_conf.getObjectLookupModeConstant());
    }

    /**
     * Lock the state of the factory.
     */
    protected void lock() {
        _lock.lock();
    }

    /**
     * Unlock the state of the factory.
     */
    protected void unlock() {
        _lock.unlock();
    }

    /**
     * Add the factory to the internal pool; should follow all lifecycle
     * configuration activities.
     */
    protected void pool() {
        // The factory is frozen before pooling, so its properties cannot change after they are
        // used as the pool key.
        freeze();
        _pool.put(_conf.toProperties(false), this);
    }

    /**
     * Freeze the configuration so that no changes can be made, and perform
     * beginning-of-life setup.
     */
    protected void freeze() {
        // This unlocked check is a fast path. The second check at 644, under the lock, keeps two
        // racing callers from both running setup. _frozen is set before setup runs, so the nested
        // freeze() call reached through startPersistenceManagerServer returns at once.
        if (_frozen)
            return;

        lock();
        try {
            if (_frozen)
                return;
            License lic = _conf.getLicense();
            lic.assertNotExpired();
            // The flag is set after the license check, so a refused factory checks again on the
            // next call, and before setup, for the nested call described above.
            _frozen = true;

            Log log = _conf.getLog("kodo.Runtime");
            if (log.isDebugEnabled())
                log.debug(_loc.get("pmf-init", "3.4.1",
                    lic.toString()));
            if (log.isTraceEnabled()) {
                Properties props = _conf.toProperties(true);
                String lineSep = System.getProperty("line.separator");
                StringBuffer buf = new StringBuffer();
                for (Iterator itr = props.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    buf.append(entry.getKey()).append(": ").append(entry.getValue());
                    if (itr.hasNext())
                        buf.append(lineSep);
                }
                log.trace(buf.toString());
            }

            // call pre-freeze setup
            setup();

            // add a class listener to call register class on the repository
            JDOMetaDataRepository repos = _conf.getMetaDataRepository();
            // Sets the repository validation level before any class-registration callbacks can
            // reach the repository.
            repos.setValidate(ClassMetaData.VALIDATE_RUNTIME);
            ImplHelper.addRegisterClassListener(repos);

            // This starts the server during freeze. startPersistenceManagerServer throws if a
            // server is already running, so it must run at most once per factory.
            startPersistenceManagerServer();

            // freeze the configuration
            _conf.setFrozen(true);
        } finally {
            unlock();
        }
    }

    private void assertOpen() {
        if (_closed != null)
            throw new UserException(_loc.get("closed-pmf"), _closed);
    }

    /**
     * Raises one UserException per pm still enlisted in an uncompleted transaction, all nested in
     * a single exception. The list is built under the map lock and thrown after the lock is
     * released.
     */
    private void assertNoActiveTransaction() {
        Collection excs = null;
        synchronized (_transactional) {
            if (_transactional.isEmpty())
                return;

            excs = new ArrayList(_transactional.size());
            Iterator transPMs = _transactional.values().iterator();
            Collection pms;
            Iterator itr;
            while (transPMs.hasNext()) {
                pms = (Collection) transPMs.next();
                for (itr = pms.iterator(); itr.hasNext();)
                    excs.add(new UserException(_loc.get("active"), itr.next()));
            }
        }

        // Transactions whose pm lists are empty leave excs empty, so close proceeds in that case.
        if (!excs.isEmpty())
            throw new UserException(_loc.get("nested-exceps"),
                (Throwable[]) excs.toArray(new Throwable[excs.size()]));
    }

    /**
     * Joins the pm to the current JTA transaction, starting one first when begin is true. Returns
     * false only when there is no usable transaction and begin is false. A transaction whose
     * status is NO_TRANSACTION or UNKNOWN counts as absent, the same test
     * findTransactionalPersistenceManager applies.
     */
    boolean synchWithManagedTransaction(PersistenceManagerImpl pm, boolean begin) {
        Transaction trans = null;
        try {
            TransactionManager tm = pm.getManagedRuntime().getTransactionManager();
            trans = tm.getTransaction();
            if (trans != null && (trans.getStatus() == Status.STATUS_NO_TRANSACTION
                || trans.getStatus() == Status.STATUS_UNKNOWN))
                trans = null;
            if (trans == null && begin) {
                tm.begin();
                trans = tm.getTransaction();
            } else if (trans == null) {
                return false;
            }

            // The pm is registered as a synchronization before it is added to _transactional. If
            // registration throws, the pm is never recorded against the transaction.
            trans.registerSynchronization(pm);
            if (pm.isManaged())
                _conf.getLicense().assertCapabilities(256);
            synchronized (_transactional) {
                Collection pms = (Collection) _transactional.get(trans);
                if (pms == null) {
                    pms = new ArrayList(2);
                    _transactional.put(trans, pms);
                    // The removal synchronization is registered only once per transaction, when
                    // its list is first created. Its afterCompletion drops the entry, so
                    // _transactional holds only transactions that have not yet completed.
                    trans.registerSynchronization(new RemoveTransactionSynch(trans));
                }

                pms.add(pm);
            }
            return true;
        } catch (JDOException jde) {
            throw jde;
        } catch (Exception e) {
            throw new GeneralException(e.toString(), e);
        }
    }

    /**
     * This class is used to remove a transaction from our internal record
     * when it completes.
     */
    private class RemoveTransactionSynch implements Synchronization {
        private final Transaction _trans;

        public RemoveTransactionSynch(Transaction trans) {
            _trans = trans;
        }

        public void beforeCompletion() {
        }

        public void afterCompletion(int status) {
            synchronized (_transactional) {
                _transactional.remove(_trans);
            }
        }
    }
}
