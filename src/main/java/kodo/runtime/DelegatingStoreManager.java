package kodo.runtime;

import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;

/**
 * Base class of store managers that wrap another store manager, forwarding
 * every call to it.
 */
public class DelegatingStoreManager
    implements StoreManager {

    /**
     * Every method forwards unchanged. Subclasses override only the calls they need to intercept.
     */
    private final StoreManager _store;

    public DelegatingStoreManager (StoreManager store) {
        // A null store is not rejected here; it fails on the first forwarded call.
        _store = store;
    }

    /**
     * The wrapped store manager.
     */
    public StoreManager getDelegate () {
        // Unwraps one level only. A store wrapped several times needs repeated calls.
        return _store;
    }

    public void setPersistenceManager (KodoPersistenceManagerSPI pm) {
        // Forwarded so the wrapped store is bound to the same persistence manager as this one.
        _store.setPersistenceManager (pm);
    }

    public void begin () {
        _store.begin ();
    }

    public void commit () {
        _store.commit ();
    }

    public void rollback () {
        _store.rollback ();
    }

    public boolean exists (KodoStateManager sm, Object context) {
        return _store.exists (sm, context);
    }

    public boolean initialize (KodoStateManagerSPI sm, JDOState state,
        FetchConfiguration fetch, Object context) {
        return _store.initialize (sm, state, fetch, context);
    }

    public boolean load (KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, int lockLevel, Object context) {
        return _store.load (sm, fields, fetch, lockLevel, context);
    }

    public Collection flush (Collection sms) {
        return _store.flush (sms);
    }

    public void assignObjectId (KodoStateManager sm) {
        _store.assignObjectId (sm);
    }

    public Object newDataStoreId (Object val, ClassMetaData meta) {
        return _store.newDataStoreId (val, meta);
    }

    public Class getPersistenceCapableClass (Object oid) {
        return _store.getPersistenceCapableClass (oid);
    }

    public SequenceGenerator getSequenceGenerator (ClassMetaData meta) {
        return _store.getSequenceGenerator (meta);
    }

    public ResultObjectProvider executeExtent (ClassMetaData meta,
        boolean subclasses, FetchConfiguration fetch) {
        return _store.executeExtent (meta, subclasses, fetch);
    }

    public KodoQuery newQuery (String language) {
        return _store.newQuery (language);
    }

    public FetchConfiguration newFetchConfiguration () {
        return _store.newFetchConfiguration ();
    }

    public int compareVersion (KodoStateManager sm, Object v1, Object v2) {
        return _store.compareVersion (sm, v1, v2);
    }

    public Object detachVersion (KodoStateManager sm) {
        return _store.detachVersion (sm);
    }

    public Object attachVersion (KodoStateManager sm, Serializable detached) {
        return _store.attachVersion (sm, detached);
    }

    public Object getClientConnection () {
        return _store.getClientConnection ();
    }

    public void close () {
        // Closing this wrapper closes the wrapped store as well.
        _store.close ();
    }
}
