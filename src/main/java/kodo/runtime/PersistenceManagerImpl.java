package kodo.runtime;

import com.belridex.profile.ExecutionContextNameProvider;
import com.belridex.profile.ProfilingAgent;
import com.belridex.rop.ResultObjectProvider;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.ClearCallback;
import javax.jdo.listener.DeleteCallback;
import javax.jdo.listener.LoadCallback;
import javax.jdo.listener.StoreCallback;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import kodo.conf.JDOConfiguration;
import kodo.ee.ManagedRuntime;
import kodo.event.InstanceLifecycleEventManager;
import kodo.event.InstanceLifecycleListener;
import kodo.event.TransactionEvent;
import kodo.event.TransactionEventManager;
import kodo.event.TransactionListener;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.QueryMetaData;
import kodo.query.JDOQLQuery;
import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;
import kodo.util.ApplicationIds;
import kodo.util.DataStoreException;
import kodo.util.GeneralException;
import kodo.util.Id;
import kodo.util.ObjectNotFoundException;
import kodo.util.OptimisticVerificationException;
import kodo.util.ProxyManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * The persistence manager, which is also its own transaction. It keeps the
 * managed instances by oid, drives their state managers and hands changes
 * to the {@link StoreManager}.
 */
public class PersistenceManagerImpl
    implements KodoPersistenceManagerSPI, Transaction, Synchronization {

    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerImpl.class);

    /**
     * Language used when a query names none.
     */
    private static final String JDOQL = "javax.jdo.query.JDOQL";

    private PersistenceManagerFactoryImpl _factory = null;
    private JDOConfiguration _conf = null;
    private StoreManager _store = null;
    private String _user = null;
    private String _pass = null;
    private boolean _managed = false;
    private int _retainMode = 0;
    private ClassLoader _loader = null;
    private FetchConfiguration _fetch = null;
    private LockManager _lockManager = null;
    private InverseManager _inverse = null;

    /**
     * _cache maps oid to state manager for every managed, non-embedded instance that has an oid.
     * _transactional keeps insertion order, which fixes the order of flush, events and savepoints.
     */
    private final Map _cache = new HashMap ();
    private final Set _transactional = new LinkedHashSet ();
    /**
     * Dependents dereferenced in this transaction, deleted at flush. Null until the first one.
     */
    private Set _derefs = null;
    /**
     * Savepoints by name, in the order they were set. Null when there are none.
     */
    private Map _savepoints = null;
    private TransactionEventManager _transEvents = null;
    private final InstanceLifecycleEventManager _lifeEvents =
        new InstanceLifecycleEventManager ();
    private Object _userObject = null;
    private Map _userObjects = null;
    private Synchronization _sync = null;

    private boolean _closed = false;
    private boolean _active = false;
    /**
     * Whether the store transaction has begun. In an optimistic transaction with retain mode 0
     * this waits for the first flush, so it can lag behind _active.
     */
    private boolean _storeActive = false;
    private boolean _rollbackOnly = false;
    private boolean _flushing = false;
    private boolean _optimistic = true;
    private boolean _nontransRead = true;
    private boolean _nontransWrite = false;
    private boolean _retainValues = true;
    private boolean _restoreValues = true;
    private boolean _retainOptimistic = false;
    private boolean _ignoreCache = true;
    private boolean _multithreaded = false;
    private int _lookupMode = 0;

    /**
     * Set up this persistence manager for the given factory and store.
     */
    public void initialize (PersistenceManagerFactoryImpl factory,
        StoreManager store, String user, String pass, boolean managed,
        int connRetainMode) {
        _factory = factory;
        _conf = factory.getConfiguration ();
        _store = store;
        _user = user;
        _pass = pass;
        _managed = managed;
        _retainMode = connRetainMode;
        _loader = _conf.getClassResolverInstance ().getClassLoader (null,
            Thread.currentThread ().getContextClassLoader ());
        // The factory configures this manager before the lock manager, fetch configuration and
        // store are set up.
        factory.configurePersistenceManager (this);

        _lockManager = _conf.newLockManagerInstance ();
        // When no lock manager is configured, no locking is done.
        if (_lockManager == null)
            _lockManager = new NoLockManager ();
        _lockManager.setPersistenceManager (this);
        _inverse = _conf.newInverseManagerInstance ();
        _fetch = store.newFetchConfiguration ();
        _fetch.setConfiguration (_conf);
        store.setPersistenceManager (this);

        // Under a managed runtime, join a global transaction already in progress if the factory
        // reports one.
        if (managed && factory.synchWithManagedTransaction (this, false))
            beginInternal ();
    }

    public JDOConfiguration getConfiguration () {
        return _conf;
    }

    public ClassLoader getClassLoader () {
        return _loader;
    }

    public StoreManager getStoreManager (boolean inner) {
        StoreManager store = _store;
        // Unwrap every DelegatingStoreManager layer until a non-delegating store is reached.
        while (inner && store instanceof DelegatingStoreManager)
            store = ((DelegatingStoreManager) store).getDelegate ();
        return store;
    }

    public FetchConfiguration getFetchConfiguration () {
        return _fetch;
    }

    public ProfilingAgent getProfilingAgent () {
        return _conf.getProfilingAgentInstance ();
    }

    public ExecutionContextNameProvider getExecutionContextNameProvider () {
        return _conf.getExecutionContextNameProviderInstance ();
    }

    public InverseManager getInverseManager () {
        return _inverse;
    }

    public boolean isManaged () {
        return _managed;
    }

    public ManagedRuntime getManagedRuntime () {
        return _conf.getManagedRuntimeInstance ();
    }

    public String getConnectionUserName () {
        return _user;
    }

    public String getConnectionPassword () {
        return _pass;
    }

    public int getConnectionRetainMode () {
        return _retainMode;
    }

    public Object getConnection () {
        assertOpen ();
        return _store.getClientConnection ();
    }

    public void setObjectLookupMode (int mode) {
        _lookupMode = mode;
    }

    /**
     * Whether attaching loads the fields reached from the detached graph.
     */
    public boolean getAttachFetchFields () {
        return false;
    }

    public boolean isLargeTransaction () {
        return false;
    }

    ///////////////////////
    // State manager support
    ///////////////////////

    /**
     * The metadata of the given persistent class.
     */
    ClassMetaData getMetaData (Class cls) {
        ClassMetaData meta = _conf.getMetaDataRepository ().getMetaData (cls,
            _loader, true);
        // Every lookup also registers the metadata with KodoHelper.
        KodoHelper.register (meta);
        return meta;
    }

    public KodoStateManager getStateManager (Object obj) {
        return getStateManagerImpl (obj);
    }

    private StateManagerImpl getStateManagerImpl (Object obj) {
        // Null for objects that are not persistence-capable, and for instances held by another
        // persistence manager or by none.
        if (!(obj instanceof PersistenceCapable))
            return null;
        PersistenceCapable pc = (PersistenceCapable) obj;
        if (pc.jdoGetPersistenceManager () != this)
            return null;
        return StateManagerImpl.getStateManager (pc);
    }

    /**
     * Keep the caches in line with a state change.
     */
    void stateChanged (StateManagerImpl sm) {
        JDOState state = sm.getJDOState ();
        // Transient state managers are left as they are; this method never removes cache entries.
        if (state == JDOState.TRANSIENT)
            return;
        // Embedded instances are never kept in the oid cache.
        if (sm.getObjectId () != null && !sm.isEmbedded ())
            _cache.put (sm.getObjectId (), sm);
        // Membership in _transactional follows the state: added while transactional, removed
        // otherwise.
        if (state.isTransactional ())
            _transactional.add (sm);
        else
            _transactional.remove (sm);
    }

    void objectIdChanged (StateManagerImpl sm, Object old) {
        // Drop the old entry only if it still points here, so another instance cached under that
        // oid keeps its entry.
        if (old != null && _cache.get (old) == sm)
            _cache.remove (old);
        Object oid = sm.getObjectId ();
        if (oid == null || sm.isEmbedded ())
            return;
        StateManagerImpl other = (StateManagerImpl) _cache.get (oid);
        // Two live instances may not share an oid. A deleted holder of the oid may be replaced.
        if (other != null && other != sm && !other.isDeleted ())
            throw new UserException (_loc.get ("dup-oid", oid),
                sm.getPersistenceCapable ());
        _cache.put (oid, sm);
    }

    /**
     * Forget a state manager that no longer manages its instance.
     */
    void released (StateManagerImpl sm) {
        _transactional.remove (sm);
        if (sm.getObjectId () != null && _cache.get (sm.getObjectId ()) == sm)
            _cache.remove (sm.getObjectId ());
        if (_derefs != null)
            _derefs.remove (sm);
    }

    void setDereferencedDependent (StateManagerImpl sm, boolean deref) {
        if (deref) {
            if (_derefs == null)
                _derefs = new LinkedHashSet ();
            _derefs.add (sm);
        } else if (_derefs != null)
            _derefs.remove (sm);
    }

    int getReadLockLevel () {
        // Read locks apply only inside an active datastore (non-optimistic) transaction.
        return (_active && !_optimistic) ? _fetch.getReadLockLevel ()
            : LockManager.LOCK_NONE;
    }

    void lock (StateManagerImpl sm, int level) {
        // New instances are never locked, nor is anything at LOCK_NONE or outside a transaction.
        if (level > LockManager.LOCK_NONE && _active && !sm.isNew ())
            _lockManager.lock (sm, level, _fetch.getLockTimeout ());
    }

    /**
     * Tell the instance callbacks and lifecycle listeners of an event.
     */
    void fireLifecycleEvent (Object pc, int type, boolean pre) {
        // At most one callback runs per call. Store, delete and clear callbacks run before the
        // event, load callbacks after it. Lifecycle listeners then hear every event.
        if (pre && type == StateManagerImpl.EVENT_STORE
            && pc instanceof StoreCallback)
            ((StoreCallback) pc).jdoPreStore ();
        else if (pre && type == StateManagerImpl.EVENT_DELETE
            && pc instanceof DeleteCallback)
            ((DeleteCallback) pc).jdoPreDelete ();
        else if (pre && type == StateManagerImpl.EVENT_CLEAR
            && pc instanceof ClearCallback)
            ((ClearCallback) pc).jdoPreClear ();
        else if (!pre && type == StateManagerImpl.EVENT_LOAD
            && pc instanceof LoadCallback)
            ((LoadCallback) pc).jdoPostLoad ();
        if (_lifeEvents.hasListeners ())
            _lifeEvents.fireEvent (pc, type, pre);
    }

    public void addInstanceLifecycleListener (InstanceLifecycleListener
        listener, Class[] classes) {
        _lifeEvents.addListener (listener, classes);
    }

    public void removeInstanceLifecycleListener (InstanceLifecycleListener
        listener) {
        _lifeEvents.removeListener (listener);
    }

    public void registerListener (TransactionListener listener) {
        // The event manager is created on the first registration.
        if (_transEvents == null)
            _transEvents = new TransactionEventManager (_conf);
        _transEvents.registerListener (listener);
    }

    public void removeListener (TransactionListener listener) {
        if (_transEvents != null)
            _transEvents.removeListener (listener);
    }

    private void fireTransactionEvent (int type) {
        if (_transEvents == null || !_transEvents.hasListeners ())
            return;
        Collection objs = new ArrayList (_transactional.size ());
        Set adds = new HashSet ();
        Set updates = new HashSet ();
        Set deletes = new HashSet ();
        for (Iterator itr = _transactional.iterator (); itr.hasNext ();) {
            StateManagerImpl sm = (StateManagerImpl) itr.next ();
            objs.add (sm.getPersistenceCapable ());
            Class cls = sm.getMetaData ().getDescribedType ();
            JDOState state = sm.getJDOState ();
            // Instances that are not both persistent and dirty appear in objs but in no class set.
            if (!state.isPersistent () || !state.isDirty ())
                continue;
            // New and not deleted counts as an add, deleted and not new as a delete, any other
            // dirty state as an update. For example, a PNEWDELETED instance lands in none of the
            // three sets.
            if (state.isNew () && !state.isDeleted ())
                adds.add (cls);
            else if (state.isDeleted () && !state.isNew ())
                deletes.add (cls);
            else if (!state.isDeleted ())
                updates.add (cls);
        }
        _transEvents.fireEvent (new TransactionEvent (this, type, objs, adds,
            updates, deletes));
    }

    //////////////
    // Transaction
    //////////////

    public Transaction currentTransaction () {
        assertOpen ();
        return this;
    }

    public PersistenceManagerImpl getPersistenceManager () {
        return this;
    }

    public void begin () {
        assertOpen ();
        if (_active)
            throw new UserException (_loc.get ("active"));
        if (_managed)
            _factory.synchWithManagedTransaction (this, true);
        beginInternal ();
    }

    private void beginInternal () {
        _active = true;
        _rollbackOnly = false;
        // retain modes transaction (1) and persistence-manager (2) hold the
        // store's connection for the whole transaction
        if (!_optimistic || _retainMode != 0)
            beginStore ();
        fireTransactionEvent (TransactionEvent.AFTER_BEGIN);
    }

    private void beginStore () {
        // The store transaction begins at most once per transaction.
        if (!_storeActive) {
            _store.begin ();
            _storeActive = true;
        }
    }

    public void commit () {
        assertActive ();
        // In a managed transaction the transaction manager commits or rolls back. This instance's
        // beforeCompletion and afterCompletion do the work when they are called.
        if (_managed) {
            try {
                getManagedRuntime ().getTransactionManager ().commit ();
            } catch (Exception e) {
                throw new GeneralException (e.toString (), e);
            }
            return;
        }
        // A rollback-only transaction is rolled back, and the caller is told it did not commit.
        if (_rollbackOnly) {
            rollback ();
            throw new UserException (_loc.get ("rollback-only"));
        }
        try {
            // beforeCompletion flushes, so both flush failures and store commit failures take the
            // rollback path.
            beforeCompletion ();
            if (_storeActive)
                _store.commit ();
        } catch (RuntimeException re) {
            // endTransaction runs even if the store rollback throws, so instances always end
            // rolled back. The original exception is rethrown unless the store rollback throws one
            // of its own.
            try {
                if (_storeActive)
                    _store.rollback ();
            } finally {
                endTransaction (false);
            }
            throw re;
        }
        endTransaction (true);
    }

    public void rollback () {
        assertActive ();
        if (_managed) {
            try {
                getManagedRuntime ().getTransactionManager ().rollback ();
            } catch (Exception e) {
                throw new GeneralException (e.toString (), e);
            }
            return;
        }
        try {
            // Instance states are rolled back even if the store rollback throws.
            if (_storeActive)
                _store.rollback ();
        } finally {
            endTransaction (false);
        }
    }

    public void beforeCompletion () {
        // The order is the user's synchronization, then listeners, then the flush, so both can
        // still change instances before they are written.
        if (_sync != null)
            _sync.beforeCompletion ();
        fireTransactionEvent (TransactionEvent.BEFORE_COMMIT);
        flush ();
    }

    public void afterCompletion (int status) {
        // Does nothing when no transaction is active, so a completion call after commit or
        // rollback is ignored.
        if (_active)
            endTransaction (status == Status.STATUS_COMMITTED);
    }

    /**
     * State transitions and events at the end of the transaction.
     */
    private void endTransaction (boolean commit) {
        // Listeners see AFTER_COMMIT or AFTER_ROLLBACK while instances still have their
        // transactional states.
        fireTransactionEvent ((commit) ? TransactionEvent.AFTER_COMMIT
            : TransactionEvent.AFTER_ROLLBACK);
        _lockManager.endTransaction ();
        if (_savepoints != null) {
            for (Iterator itr = _savepoints.values ().iterator ();
                itr.hasNext ();)
                ((KodoSavepoint) itr.next ()).release (false);
            _savepoints = null;
        }
        // Copy first, because each state manager's transition may change _transactional. The flags
        // are cleared before the transitions run.
        Collection sms = new ArrayList (_transactional);
        _active = false;
        _storeActive = false;
        _derefs = null;
        for (Iterator itr = sms.iterator (); itr.hasNext ();)
            ((StateManagerImpl) itr.next ()).endTransaction (commit);
        fireTransactionEvent (TransactionEvent.AFTER_STATE_TRANSITIONS);
        // The user's synchronization hears last, after every state has changed.
        if (_sync != null)
            _sync.afterCompletion ((commit) ? Status.STATUS_COMMITTED
                : Status.STATUS_ROLLEDBACK);
    }

    public boolean isActive () {
        return _active;
    }

    public boolean getRollbackOnly () {
        return _rollbackOnly;
    }

    public void setRollbackOnly () {
        assertActive ();
        _rollbackOnly = true;
    }

    public void setNontransactionalRead (boolean val) {
        _nontransRead = val;
    }

    public boolean getNontransactionalRead () {
        return _nontransRead;
    }

    public void setNontransactionalWrite (boolean val) {
        _nontransWrite = val;
    }

    public boolean getNontransactionalWrite () {
        return _nontransWrite;
    }

    public void setRetainValues (boolean val) {
        _retainValues = val;
    }

    public boolean getRetainValues () {
        return _retainValues;
    }

    public void setRestoreValues (boolean val) {
        _restoreValues = val;
    }

    public boolean getRestoreValues () {
        return _restoreValues;
    }

    public void setOptimistic (boolean val) {
        // Cannot change during a transaction, because begin used it to decide whether to start the
        // store transaction.
        if (_active)
            throw new UserException (_loc.get ("active"));
        _optimistic = val;
    }

    public boolean getOptimistic () {
        return _optimistic;
    }

    public boolean getRetainValuesInOptimistic () {
        return _retainOptimistic;
    }

    public void setRetainValuesInOptimistic (boolean val) {
        _retainOptimistic = val;
    }

    public void setSynchronization (Synchronization sync) {
        _sync = sync;
    }

    public Synchronization getSynchronization () {
        return _sync;
    }

    ///////////
    // Flushing
    ///////////

    public void flush () {
        assertActive ();
        // A call made while a flush is already running returns at once.
        if (_flushing)
            return;
        _flushing = true;
        try {
            fireTransactionEvent (TransactionEvent.BEFORE_FLUSH);
            Set done = new HashSet ();
            // preFlush may make more instances transactional. Repeat until each one has been
            // pre-flushed exactly once. For example, if 3 instances add 2 more, the second pass
            // pre-flushes only those 2.
            while (done.size () < _transactional.size ()) {
                List sms = new ArrayList (_transactional);
                for (int i = 0; i < sms.size (); i++)
                    if (done.add (sms.get (i)))
                        ((StateManagerImpl) sms.get (i)).preFlush ();
                // Deleting a dereferenced dependent may dereference others, so drain _derefs until
                // it is empty.
                while (_derefs != null && !_derefs.isEmpty ()) {
                    List derefs = new ArrayList (_derefs);
                    _derefs.clear ();
                    for (int i = 0; i < derefs.size (); i++)
                        ((StateManagerImpl) derefs.get (i)).deletePersistent ();
                }
                // Drop instances that left the transactional set, so the size comparison stays
                // exact.
                done.retainAll (_transactional);
            }

            List flush = new ArrayList ();
            for (Iterator itr = _transactional.iterator (); itr.hasNext ();) {
                StateManagerImpl sm = (StateManagerImpl) itr.next ();
                if (sm.needsFlush ())
                    flush.add (sm);
            }
            if (!flush.isEmpty ()) {
                // An optimistic transaction starts the store transaction at its first flush that
                // has real work.
                beginStore ();
                // The store returns its failures as a collection. afterFlush runs only if none of
                // them was thrown.
                throwExceptions (_store.flush (flush));
                for (int i = 0; i < flush.size (); i++)
                    ((StateManagerImpl) flush.get (i)).afterFlush ();
            }
            fireTransactionEvent (TransactionEvent.AFTER_FLUSH);
        } finally {
            _flushing = false;
        }
    }

    private static void throwExceptions (Collection exceps) {
        // A single JDOException is thrown as it is. A set made only of optimistic failures becomes
        // one OptimisticVerificationException. Any other mix is wrapped in a DataStoreException,
        // for example two optimistic failures plus one other.
        if (exceps == null || exceps.isEmpty ())
            return;
        Throwable[] t = (Throwable[]) exceps.toArray
            (new Throwable[exceps.size ()]);
        if (t.length == 1 && t[0] instanceof JDOException)
            throw (JDOException) t[0];
        boolean opt = true;
        for (int i = 0; i < t.length && opt; i++)
            opt = t[i] instanceof JDOOptimisticVerificationException;
        if (opt)
            throw new OptimisticVerificationException (t);
        throw new DataStoreException (_loc.get ("nested-exceps"), t);
    }

    public void checkConsistency () {
        flush ();
    }

    /////////////
    // Savepoints
    /////////////

    public void setSavepoint (String name) {
        assertActive ();
        // Savepoint names are unique among the live savepoints.
        if (_savepoints != null && _savepoints.containsKey (name))
            throw new UserException (_loc.get ("dup-savepoint", name));
        SavepointManager mgr = _conf.getSavepointManagerInstance ();
        // With incremental flush, pending changes reach the store before the savepoint is set.
        if (mgr.supportsIncrementalFlush ())
            flush ();
        KodoSavepoint sp = mgr.newSavepoint (name, this);
        sp.save (new ArrayList (_transactional));
        if (_savepoints == null)
            _savepoints = new LinkedHashMap ();
        _savepoints.put (name, sp);
    }

    public void rollbackToSavepoint (String name) {
        assertActive ();
        KodoSavepoint sp = (_savepoints == null) ? null
            : (KodoSavepoint) _savepoints.get (name);
        if (sp == null)
            throw new UserException (_loc.get ("no-savepoint", name));

        // Remove the savepoints set after the named one, relying on LinkedHashMap order. The named
        // savepoint stays, so it can be rolled back to again. For example, with A, B and C set,
        // rolling back to A releases B and C.
        List later = new ArrayList ();
        boolean after = false;
        for (Iterator itr = _savepoints.values ().iterator ();
            itr.hasNext ();) {
            Object next = itr.next ();
            if (after) {
                later.add (next);
                itr.remove ();
            }
            after |= next == sp;
        }
        // The savepoint sees the later savepoints before they are released.
        Collection saved = sp.rollback (later);
        for (int i = 0; i < later.size (); i++)
            ((KodoSavepoint) later.get (i)).release (false);
        List sms = new ArrayList (_transactional);
        for (int i = 0; i < sms.size (); i++) {
            StateManagerImpl sm = (StateManagerImpl) sms.get (i);
            // New instances absent from the savepoint were made persistent after it, so they
            // become transient.
            if (!saved.contains (sm) && sm.isNew ())
                sm.setJDOState (JDOState.TRANSIENT);
        }
    }

    ////////////////////////
    // Lifecycle operations
    ////////////////////////

    public Object makePersistent (Object obj) {
        assertActive ();
        // A detached instance is attached instead of being made persistent.
        if (obj != null && KodoHelper.getDetachedState (obj) != null)
            return attach (obj);
        makePersistent (obj, null);
        return obj;
    }

    /**
     * Make the instance persistent with the given oid (null to compute it),
     * returning its state manager.
     */
    KodoStateManager makePersistent (Object obj, Object oid) {
        if (obj == null)
            return null;
        PersistenceCapable pc = toPersistenceCapable (obj);
        StateManagerImpl sm = getStateManagerImpl (pc);
        if (sm != null) {
            // An instance that is already persistent is returned without a create event.
            if (sm.getJDOState ().isPersistent ())
                return sm;
            sm.persist ();
        } else {
            // An instance managed by another persistence manager is refused.
            if (pc.jdoGetPersistenceManager () != null)
                throw new UserException (_loc.get ("other-pm",
                    obj.getClass ()), obj);
            sm = new StateManagerImpl (oid, this);
            sm.initialize (pc, getMetaData (pc.getClass ()), JDOState.PNEW);
        }
        if (sm.getObjectId () == null) {
            // a key that a sequence assigns at flush gives the id then
            FieldMetaData[] pks = sm.getMetaData ().getPrimaryKeyFields ();
            boolean seq = false;
            for (int i = 0; i < pks.length; i++)
                seq |= pks[i].isSequenceAssigned ();
            // Non-application identity always gets its oid from the store here.
            if (sm.getMetaData ().getIdentityType ()
                != ClassMetaData.ID_APPLICATION)
                _store.assignObjectId (sm);
            else if (!seq)
                sm.setObjectId (ApplicationIds.create (pc));
        }
        fireLifecycleEvent (pc, StateManagerImpl.EVENT_CREATE, false);
        return sm;
    }

    public Object[] makePersistentAll (Object[] objs) {
        for (int i = 0; i < objs.length; i++)
            objs[i] = makePersistent (objs[i]);
        return objs;
    }

    public Collection makePersistentAll (Collection objs) {
        // The returned list is fixed-size and backed by the array.
        return Arrays.asList (makePersistentAll (objs.toArray ()));
    }

    public KodoStateManager makeEmbedded (Object obj, Object oid,
        KodoStateManager owner, int field) {
        StateManagerImpl sm = getStateManagerImpl (obj);
        // Reuse the state manager when it already embeds obj in this same owner field.
        if (sm != null && sm.getOwner () == owner
            && sm.getOwnerField () == field)
            return sm;

        ClassMetaData meta = _conf.getMetaDataRepository ().
            getEmbeddedMetaData (owner.getMetaData (), field);
        sm = new StateManagerImpl (oid, this);
        sm.setOwner ((StateManagerImpl) owner, field);
        // A null obj gives an empty embedded instance: clean inside a transaction,
        // nontransactional outside one.
        if (obj == null) {
            sm.initialize (meta.getDescribedType (), (_active)
                ? JDOState.PCLEAN : JDOState.PNONTRANS);
            return sm;
        }

        // Otherwise the value is copied into a new instance, so the original is never itself made
        // embedded.
        PersistenceCapable orig = toPersistenceCapable (obj);
        PersistenceCapable copy = orig.jdoNewInstance (null);
        StateManagerImpl from = getStateManagerImpl (orig);
        ArrayFieldManager fm = copyFields (orig, from, meta);
        sm.initialize (copy, meta, JDOState.PNEW);
        for (int i = 0; i < fm.values.length; i++)
            sm.replaceField (copy, fm, i);
        sm.proxyFields (true);
        return sm;
    }

    /**
     * The field values of the given instance, copied.
     */
    private ArrayFieldManager copyFields (PersistenceCapable pc,
        StateManagerImpl sm, ClassMetaData meta) {
        // An unmanaged instance gets a temporary Finder only to read its fields. The finally block
        // detaches it even if reading fails.
        StateManagerImpl provider = (sm == null)
            ? new StateManagerImpl.Finder () : sm;
        ArrayFieldManager fm = new ArrayFieldManager (meta.getFields ().
            length);
        if (sm == null)
            pc.jdoReplaceStateManager (provider);
        try {
            for (int i = 0; i < fm.values.length; i++)
                provider.provideField (pc, fm, i);
        } finally {
            if (sm == null)
                pc.jdoReplaceStateManager (null);
        }
        // Mutable field values are copied through the proxy manager.
        fm.copyMutables (_conf.getProxyManagerInstance ());
        return fm;
    }

    public void deletePersistent (Object obj) {
        assertActive ();
        if (obj == null)
            return;
        StateManagerImpl sm = getStateManagerImpl (obj);
        // Only persistent instances of this persistence manager can be deleted.
        if (sm == null || !sm.getJDOState ().isPersistent ())
            throw new UserException (_loc.get ("not-persistent",
                obj.getClass ()), obj);
        sm.deletePersistent ();
    }

    public void deletePersistentAll (Object[] objs) {
        deletePersistentAll (Arrays.asList (objs));
    }

    public void deletePersistentAll (Collection objs) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            deletePersistent (itr.next ());
    }

    public void makeTransient (Object obj) {
        assertOpen ();
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm != null)
            sm.makeTransient ();
    }

    public void makeTransientAll (Object[] objs) {
        makeTransientAll (Arrays.asList (objs));
    }

    public void makeTransientAll (Collection objs) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            makeTransient (itr.next ());
    }

    /**
     * useFetchPlan has no effect in these overloads.
     */
    public void makeTransient (Object obj, boolean useFetchPlan) {
        makeTransient (obj);
    }

    public void makeTransientAll (Object[] objs, boolean useFetchPlan) {
        makeTransientAll (objs);
    }

    public void makeTransientAll (Collection objs, boolean useFetchPlan) {
        makeTransientAll (objs);
    }

    public void makeTransactional (Object obj) {
        assertOpen ();
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm != null) {
            sm.makeTransactional ();
            return;
        }
        PersistenceCapable pc = toPersistenceCapable (obj);
        if (pc.jdoGetPersistenceManager () != null)
            throw new UserException (_loc.get ("other-pm", obj.getClass ()),
                obj);
        // A transient instance becomes transactional in TCLEAN with no oid.
        new StateManagerImpl (null, this).initialize (pc, getMetaData
            (pc.getClass ()), JDOState.TCLEAN);
    }

    public void makeTransactionalAll (Object[] objs) {
        makeTransactionalAll (Arrays.asList (objs));
    }

    public void makeTransactionalAll (Collection objs) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            makeTransactional (itr.next ());
    }

    public void makeNontransactional (Object obj) {
        assertOpen ();
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm != null)
            sm.makeNontransactional ();
    }

    public void makeNontransactionalAll (Object[] objs) {
        makeNontransactionalAll (Arrays.asList (objs));
    }

    public void makeNontransactionalAll (Collection objs) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            makeNontransactional (itr.next ());
    }

    public void evict (Object obj) {
        assertOpen ();
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm != null)
            sm.evict ();
    }

    public void evictAll (Object[] objs) {
        evictAll (Arrays.asList (objs));
    }

    public void evictAll (Collection objs) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            evict (itr.next ());
    }

    public void evictAll () {
        assertOpen ();
        // Copy first, because evicting may change _cache.
        List sms = new ArrayList (_cache.values ());
        for (int i = 0; i < sms.size (); i++)
            ((StateManagerImpl) sms.get (i)).evict ();
    }

    public void refresh (Object obj) {
        assertOpen ();
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm != null)
            sm.refresh ();
    }

    public void refreshAll (Object[] objs) {
        refreshAll (Arrays.asList (objs));
    }

    public void refreshAll (Collection objs) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            refresh (itr.next ());
    }

    public void refreshAll () {
        // Only transactional instances are refreshed.
        List sms = new ArrayList (_transactional);
        for (int i = 0; i < sms.size (); i++)
            ((StateManagerImpl) sms.get (i)).refresh ();
    }

    public void refreshAll (JDOException je) {
        // Refreshes the failed object and, recursively, that of every nested JDOException. A null
        // failed object is ignored by refresh.
        refresh (je.getFailedObject ());
        Throwable[] nested = je.getNestedExceptions ();
        for (int i = 0; nested != null && i < nested.length; i++)
            if (nested[i] instanceof JDOException)
                refreshAll ((JDOException) nested[i]);
    }

    public void retrieve (Object obj) {
        retrieve (obj, false);
    }

    public void retrieve (Object obj, boolean dfgOnly) {
        assertOpen ();
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm != null)
            sm.retrieve (dfgOnly);
    }

    public void retrieveAll (Collection objs) {
        retrieveAll (objs, false);
    }

    public void retrieveAll (Collection objs, boolean dfgOnly) {
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            retrieve (itr.next (), dfgOnly);
    }

    public void retrieveAll (Object[] objs) {
        retrieveAll (Arrays.asList (objs), false);
    }

    public void retrieveAll (Object[] objs, boolean dfgOnly) {
        retrieveAll (Arrays.asList (objs), dfgOnly);
    }

    ////////////////
    // Finding
    ////////////////

    public Object getObjectById (Object oid, boolean validate) {
        assertOpen ();
        // Throws rather than returning null when the instance is not found.
        if (oid == null)
            throw new UserException (_loc.get ("null-oid"));
        Object pc = find (oid, validate, null, null);
        if (pc == null)
            throw new ObjectNotFoundException (_loc.get ("no-object", oid),
                oid);
        return pc;
    }

    public Object getObjectById (Object oid) {
        return getObjectById (oid, true);
    }

    public Object getObjectById (Class cls, Object key) {
        return getObjectById (newObjectIdInstance (cls, key), true);
    }

    public Object find (Object oid, FetchConfiguration fetch,
        Object context) {
        return find (oid, true, fetch, context);
    }

    private Object find (Object oid, boolean validate,
        FetchConfiguration fetch, Object context) {
        StateManagerImpl sm = (StateManagerImpl) _cache.get (oid);
        if (sm != null) {
            // A cached instance is returned. With validate, a nontransactional one is checked
            // against the store, and null is returned if it is gone.
            if (validate && !sm.getJDOState ().isTransactional ()
                && !_store.exists (sm, context))
                return null;
            return sm.getPersistenceCapable ();
        }

        sm = new StateManagerImpl (oid, this);
        // Validating, or having store data such as a result row, loads the instance now. Otherwise
        // a hollow instance is made, and the store is asked only for its class.
        if (validate || context != null) {
            // PCLEAN only inside an active datastore transaction.
            JDOState state = (_active && !_optimistic) ? JDOState.PCLEAN
                : JDOState.PNONTRANS;
            if (!_store.initialize (sm, state, (fetch == null) ? _fetch
                : fetch, context))
                return null;
            lock (sm, getReadLockLevel ());
            fireLifecycleEvent (sm.getPersistenceCapable (),
                StateManagerImpl.EVENT_LOAD, false);
        } else {
            Class cls = _store.getPersistenceCapableClass (oid);
            // When the store cannot tell the class, the metadata for the oid supplies it.
            if (cls == null)
                cls = _conf.getMetaDataRepository ().getMetaData (oid,
                    _loader, true).getDescribedType ();
            sm.initialize (cls, JDOState.HOLLOW);
        }
        return sm.getPersistenceCapable ();
    }

    public Object getCachedObjectById (Object oid) {
        StateManagerImpl sm = (StateManagerImpl) _cache.get (oid);
        return (sm == null) ? null : sm.getPersistenceCapable ();
    }

    public Object[] getObjectsById (Object[] oids, boolean validate) {
        if (oids == null)
            return null;
        Object[] objs = new Object[oids.length];
        for (int i = 0; i < oids.length; i++)
            objs[i] = getObjectById (oids[i], validate);
        return objs;
    }

    public Object[] getObjectsById (Object[] oids) {
        return getObjectsById (oids, true);
    }

    public Collection getObjectsById (Collection oids, boolean validate) {
        // The returned list is fixed-size.
        return Arrays.asList (getObjectsById (oids.toArray (), validate));
    }

    public Collection getObjectsById (Collection oids) {
        return getObjectsById (oids, true);
    }

    public Object getObjectId (Object obj) {
        return (obj instanceof PersistenceCapable)
            ? ((PersistenceCapable) obj).jdoGetObjectId () : null;
    }

    public Object getTransactionalObjectId (Object obj) {
        return (obj instanceof PersistenceCapable)
            ? ((PersistenceCapable) obj).jdoGetTransactionalObjectId () : null;
    }

    public Object newObjectIdInstance (Class cls, Object key) {
        ClassMetaData meta = getMetaData (cls);
        // Datastore identity oids come from the store; others come from the JDO implementation
        // helper.
        if (meta.getIdentityType () == ClassMetaData.ID_DATASTORE)
            return _store.newDataStoreId (key, meta);
        return JDOImplHelper.getInstance ().newObjectIdInstance (cls, key);
    }

    public Class getObjectIdClass (Class cls) {
        ClassMetaData meta = getMetaData (cls);
        if (meta.getIdentityType () == ClassMetaData.ID_APPLICATION)
            return meta.getObjectIdClass ();
        // Non-application identity uses Id as its oid class.
        return Id.class;
    }

    ///////////////////
    // Queries, extents
    ///////////////////

    /**
     * A new query of the given language, from the store if it has one.
     */
    private KodoQuery newKodoQuery (String language) {
        assertOpen ();
        KodoQuery q = _store.newQuery (language);
        // The store's own query type comes first. JDOQL falls back to the built-in JDOQLQuery, and
        // any other language the store lacks is unsupported.
        if (q == null && JDOQL.equals (language))
            q = new JDOQLQuery (this);
        if (q == null)
            throw new UnsupportedOptionException (_loc.get ("bad-language",
                language));
        return q;
    }

    public Query newQuery () {
        return (Query) newKodoQuery (JDOQL);
    }

    public Query newQuery (Object compiled) {
        // A compiled KodoQuery keeps its own language; anything else is treated as JDOQL.
        if (compiled instanceof KodoQuery)
            return newQuery (((KodoQuery) compiled).getLanguage (), compiled);
        return newQuery (JDOQL, compiled);
    }

    public Query newQuery (String query) {
        return newQuery (JDOQL, query);
    }

    public Query newQuery (String language, Object query) {
        KodoQuery q = newKodoQuery (language);
        if (query != null)
            ((KodoQuerySPI) q).setQuery (query);
        return (Query) q;
    }

    public Query newQuery (Class cls) {
        Query q = newQuery ();
        q.setClass (cls);
        return q;
    }

    public Query newQuery (Extent extent) {
        Query q = newQuery (extent.getCandidateClass ());
        q.setCandidates (extent);
        return q;
    }

    public Query newQuery (Class cls, Collection candidates) {
        Query q = newQuery (cls);
        q.setCandidates (candidates);
        return q;
    }

    public Query newQuery (Class cls, String filter) {
        Query q = newQuery (cls);
        q.setFilter (filter);
        return q;
    }

    public Query newQuery (Class cls, Collection candidates, String filter) {
        Query q = newQuery (cls, candidates);
        q.setFilter (filter);
        return q;
    }

    public Query newQuery (Extent extent, String filter) {
        Query q = newQuery (extent);
        q.setFilter (filter);
        return q;
    }

    public Query newNamedQuery (Class cls, String name) {
        QueryMetaData meta = _conf.getQueryMetaDataRepository ().getMetaData
            (cls, name, _loader, true);
        // A named query with no language is JDOQL.
        KodoQuery q = newKodoQuery ((meta.getLanguage () == null) ? JDOQL
            : meta.getLanguage ());
        if (cls != null)
            q.setClass (cls);
        meta.setInto (q);
        return (Query) q;
    }

    public Extent getExtent (Class cls, boolean subclasses) {
        assertOpen ();
        return new ExtentImpl (getMetaData (cls), subclasses);
    }

    public Extent getExtent (Class cls) {
        return getExtent (cls, true);
    }

    /**
     * Extent reading the instances through the store.
     */
    private class ExtentImpl
        implements KodoExtent {

        private final ClassMetaData _meta;
        private final boolean _subs;
        private final Map _rops = new IdentityHashMap ();

        public ExtentImpl (ClassMetaData meta, boolean subs) {
            _meta = meta;
            _subs = subs;
        }

        public Iterator iterator () {
            // With ignoreCache off, pending changes are flushed first so the store sees them.
            if (_active && !_ignoreCache)
                flush ();
            final ResultObjectProvider rop = _store.executeExtent (_meta,
                _subs, _fetch);
            try {
                rop.open ();
            } catch (Exception e) {
                rop.handleCheckedException (e);
            }
            Iterator itr = new Iterator () {
                private Object _next = null;

                public boolean hasNext () {
                    try {
                        // Skips instances deleted in this persistence manager. Results it does not
                        // manage are returned as they are.
                        while (_next == null && rop.next ()) {
                            Object obj = rop.getResultObject ();
                            StateManagerImpl sm = getStateManagerImpl (obj);
                            if (sm == null || !sm.isDeleted ())
                                _next = obj;
                        }
                    } catch (Exception e) {
                        rop.handleCheckedException (e);
                    }
                    return _next != null;
                }

                public Object next () {
                    if (!hasNext ())
                        throw new NoSuchElementException ();
                    Object next = _next;
                    _next = null;
                    return next;
                }

                public void remove () {
                    throw new UnsupportedOperationException ();
                }
            };
            // Each iterator's provider is kept, by identity, so closeAll and close can release it.
            _rops.put (itr, rop);
            return itr;
        }

        public boolean hasSubclasses () {
            return _subs;
        }

        public Class getCandidateClass () {
            return _meta.getDescribedType ();
        }

        public javax.jdo.PersistenceManager getPersistenceManager () {
            return PersistenceManagerImpl.this;
        }

        public void closeAll () {
            for (Iterator itr = _rops.values ().iterator (); itr.hasNext ();)
                close ((ResultObjectProvider) itr.next ());
            _rops.clear ();
        }

        public void close (Iterator itr) {
            ResultObjectProvider rop = (ResultObjectProvider)
                _rops.remove (itr);
            if (rop != null)
                close (rop);
        }

        private void close (ResultObjectProvider rop) {
            try {
                rop.close ();
            } catch (Exception e) {
                rop.handleCheckedException (e);
            }
        }

        public FetchPlan getFetchPlan () {
            throw new JDOUnsupportedOptionException ("FetchPlan");
        }
    }

    ///////////////////
    // Attach, detach
    ///////////////////

    public Object attach (Object pc) {
        assertActive ();
        // Looks up the class metadata of each root before attaching.
        if (pc != null)
            getMetaData (pc.getClass ());
        return new AttachManager (this).attach (pc);
    }

    public Collection attachAll (Collection pcs) {
        assertActive ();
        for (Iterator itr = pcs.iterator (); itr.hasNext ();) {
            Object pc = itr.next ();
            if (pc != null)
                getMetaData (pc.getClass ());
        }
        return new AttachManager (this).attachAll (pcs);
    }

    public Object detachCopy (Object obj) {
        assertOpen ();
        // A new map on each call, so shared references within one graph become one copy.
        return detach (obj, new IdentityHashMap ());
    }

    public Collection detachCopyAll (Collection objs) {
        // One map across all roots, so an instance reached from several roots is copied once.
        Map done = new IdentityHashMap ();
        List copies = new ArrayList (objs.size ());
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
            copies.add (detach (itr.next (), done));
        return copies;
    }

    public Object[] detachCopyAll (Object[] objs) {
        // Returns Object[] whatever the type of the input array.
        return detachCopyAll (Arrays.asList (objs)).toArray ();
    }

    /**
     * Return a detached copy of the instance and the loaded instances it
     * reaches.
     */
    private Object detach (Object obj, Map done) {
        if (obj == null)
            return null;
        // Already copied in this call: return the same copy.
        Object copy = done.get (obj);
        if (copy != null)
            return copy;
        StateManagerImpl sm = getStateManagerImpl (obj);
        if (sm == null || !sm.getJDOState ().isPersistent ()
            || sm.isDeleted ())
            throw new UserException (_loc.get ("not-persistent",
                obj.getClass ()), obj);
        ClassMetaData meta = sm.getMetaData ();
        if (meta.getDetachStateField () == null)
            throw new UserException (_loc.get ("not-detachable",
                obj.getClass ()), obj);

        // Load the fetch configuration's fields first, so the copy holds them.
        sm.load (_fetch, 0, null, null, false);
        // With assign set, an oid not yet assigned is obtained by flushing, because the detached
        // state records it.
        Object oid = sm.getObjectId (false, true);
        PersistenceCapable pc = sm.getPersistenceCapable ();
        // Application identity copies take their key fields from the oid.
        PersistenceCapable detached = (meta.getIdentityType ()
            == ClassMetaData.ID_APPLICATION) ? pc.jdoNewInstance (null, oid)
            : pc.jdoNewInstance (null);
        // Registered before the fields are copied, so a cycle back to obj finds this copy and
        // stops.
        done.put (obj, detached);

        // Cloned, so the detached state keeps the loaded set as it is now and does not follow
        // later loads.
        BitSet loaded = (BitSet) sm.getLoaded ().clone ();
        ArrayFieldManager fm = new ArrayFieldManager (meta.getFields ().
            length);
        ProxyManager proxies = _conf.getProxyManagerInstance ();
        for (int i = 0; i < fm.values.length; i++) {
            if (loaded.get (i)) {
                sm.provideField (pc, fm, i);
                fm.values[i] = detachValue (fm.values[i], proxies, done);
            }
        }
        // The managed instance's state manager is borrowed to write fields into the copy, then
        // removed so the copy stays unmanaged.
        detached.jdoReplaceStateManager (sm);
        try {
            for (int i = 0; i < fm.values.length; i++)
                if (loaded.get (i))
                    sm.replaceField (detached, fm, i);
        } finally {
            detached.jdoReplaceStateManager (null);
        }
        // The detached state holds the oid string only for non-application identity, since the key
        // fields already hold it otherwise. It then holds the version, the loaded fields and
        // whether the instance is new.
        KodoHelper.setDetachedState (detached, meta, (meta.getIdentityType ()
            == ClassMetaData.ID_APPLICATION) ? null : oid.toString (),
            new Object[]{ sm.getVersion (), loaded,
            (sm.isNew ()) ? Boolean.TRUE : Boolean.FALSE });
        return detached;
    }

    /**
     * The detached form of a field value: copies of second class objects,
     * with managed instances replaced by their detached copies.
     */
    private Object detachValue (Object val, ProxyManager proxies, Map done) {
        // Managed instances become detached copies; unmanaged instances are kept as they are.
        if (val instanceof PersistenceCapable)
            return (getStateManagerImpl (val) == null) ? val
                : detach (val, done);
        // Other values are copied, and the elements of copied collections, maps and object arrays
        // are detached in turn.
        Object copy = ArrayFieldManager.copy (val, proxies);
        if (copy instanceof Collection) {
            Collection coll = (Collection) copy;
            List elems = new ArrayList (coll.size ());
            for (Iterator itr = coll.iterator (); itr.hasNext ();)
                elems.add (detachValue (itr.next (), proxies, done));
            // Contents are replaced in place, so the copy keeps its own collection type.
            coll.clear ();
            coll.addAll (elems);
        } else if (copy instanceof Map) {
            Map map = (Map) copy;
            Map entries = new LinkedHashMap ();
            for (Iterator itr = map.entrySet ().iterator (); itr.hasNext ();) {
                Map.Entry e = (Map.Entry) itr.next ();
                entries.put (detachValue (e.getKey (), proxies, done),
                    detachValue (e.getValue (), proxies, done));
            }
            map.clear ();
            map.putAll (entries);
        } else if (copy instanceof Object[]) {
            for (int i = 0; i < Array.getLength (copy); i++)
                Array.set (copy, i, detachValue (Array.get (copy, i),
                    proxies, done));
        }
        return copy;
    }

    public boolean getDetachAllOnCommit () {
        return false;
    }

    public void setDetachAllOnCommit (boolean detach) {
        // False is accepted, since it is the only value supported.
        if (detach)
            throw new JDOUnsupportedOptionException ("DetachAllOnCommit");
    }

    ////////////////
    // Other members
    ////////////////

    public boolean isClosed () {
        return _closed;
    }

    public void close () {
        // Closing twice does nothing; closing during a transaction is refused.
        if (_closed)
            return;
        if (_active)
            throw new UserException (_loc.get ("active"));
        // Every cached instance is released before the store closes.
        List sms = new ArrayList (_cache.values ());
        for (int i = 0; i < sms.size (); i++)
            ((StateManagerImpl) sms.get (i)).release ();
        _cache.clear ();
        _transactional.clear ();
        _closed = true;
        _store.close ();
    }

    public PersistenceManagerFactory getPersistenceManagerFactory () {
        return _factory;
    }

    public void setUserObject (Object obj) {
        _userObject = obj;
    }

    public Object getUserObject () {
        return _userObject;
    }

    public Object putUserObject (Object key, Object val) {
        // The map is created on the first put.
        if (_userObjects == null)
            _userObjects = new HashMap ();
        return _userObjects.put (key, val);
    }

    public Object getUserObject (Object key) {
        return (_userObjects == null) ? null : _userObjects.get (key);
    }

    public Object removeUserObject (Object key) {
        return (_userObjects == null) ? null : _userObjects.remove (key);
    }

    public void setMultithreaded (boolean multi) {
        _multithreaded = multi;
    }

    public boolean getMultithreaded () {
        return _multithreaded;
    }

    public void setIgnoreCache (boolean ignore) {
        _ignoreCache = ignore;
    }

    public boolean getIgnoreCache () {
        return _ignoreCache;
    }

    public FetchPlan getFetchPlan () {
        throw new JDOUnsupportedOptionException ("FetchPlan");
    }

    public Object newInstance (Class cls) {
        throw new JDOUnsupportedOptionException ("newInstance");
    }

    public Sequence getSequence (String name) {
        throw new JDOUnsupportedOptionException ("Sequence");
    }

    public JDOConnection getDataStoreConnection () {
        throw new JDOUnsupportedOptionException ("DataStoreConnection");
    }

    public void addInstanceLifecycleListener
        (javax.jdo.listener.InstanceLifecycleListener listener,
        Class[] classes) {
        throw new JDOUnsupportedOptionException ("InstanceLifecycleListener");
    }

    public void removeInstanceLifecycleListener
        (javax.jdo.listener.InstanceLifecycleListener listener) {
        throw new JDOUnsupportedOptionException ("InstanceLifecycleListener");
    }

    private static PersistenceCapable toPersistenceCapable (Object obj) {
        if (!(obj instanceof PersistenceCapable))
            throw new UserException (_loc.get ("not-pc", obj.getClass ()),
                obj);
        return (PersistenceCapable) obj;
    }

    private void assertOpen () {
        if (_closed)
            throw new UserException (_loc.get ("closed"));
    }

    private void assertActive () {
        assertOpen ();
        if (!_active)
            throw new UserException (_loc.get ("not-active"));
    }
}
