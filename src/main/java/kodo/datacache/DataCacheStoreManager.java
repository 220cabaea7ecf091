package kodo.datacache;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;
import kodo.query.KodoQuerySPI;
import kodo.runtime.DelegatingStoreManager;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.KodoStateManagerSPI;
import kodo.runtime.LockManager;
import kodo.runtime.PCData;
import kodo.runtime.StoreManager;

/**
 * A store manager that loads instances from the data cache of their class
 * when it holds them, caches the data it loads from the store, and brings
 * the caches up to date when a transaction commits. Its queries use the
 * query cache.
 */
public class DataCacheStoreManager
    extends DelegatingStoreManager
{
    /**
     * Both are set in setPersistenceManager, which must come before the other calls.
     */
    private KodoPersistenceManager _pm = null;
    private DataCacheManager _mgr = null;

    /**
     * The state managers flushed in the current transaction.
     */
    private final Set _flushed = new HashSet ();

    public DataCacheStoreManager (StoreManager store)
    {
        super (store);
    }

    public void setPersistenceManager (KodoPersistenceManagerSPI pm)
    {
        super.setPersistenceManager (pm);
        _pm = (KodoPersistenceManager) pm;
        _mgr = _pm.getConfiguration ().getDataCacheManager ();
    }

    /**
     * The classes of the instances flushed in the current transaction.
     */
    public Set getFlushedClasses ()
    {
        Set classes = new HashSet ();
        for (Iterator itr = _flushed.iterator (); itr.hasNext ();)
            classes.add (((KodoStateManager) itr.next ()).getMetaData ().
                getDescribedType ());
        return classes;
    }

    public boolean exists (KodoStateManager sm, Object context)
    {
        DataCache cache = getCache (sm.getMetaData ());
        // A cache entry counts as existing without asking the store.
        if (cache != null && cache.containsKey (sm.getObjectId ()))
            return true;
        return super.exists (sm, context);
    }

    public boolean initialize (KodoStateManagerSPI sm, JDOState state,
        FetchConfiguration fetch, Object context)
    {
        Object oid = sm.getObjectId ();
        DataCache cache = getCache (_pm.getConfiguration ().
            getMetaDataRepository ().getMetaData (oid, _pm.getClassLoader (),
            false));
        // The cache serves only reads with no context and no read lock. Other reads go to the
        // store.
        if (cache != null && context == null
            && fetch.getReadLockLevel () == LockManager.LOCK_NONE)
        {
            PCData data = cache.get (oid);
            if (data != null)
            {
                // The instance is initialized with the cached type before its fields are loaded.
                sm.initialize (data.getType (), state);
                data.load (sm, fetch, context);
                return true;
            }
        }

        if (!super.initialize (sm, state, fetch, context))
            return false;
        cache (sm, sm.getLoaded ());
        return true;
    }

    public boolean load (KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, int lockLevel, Object context)
    {
        DataCache cache = getCache (sm.getMetaData ());
        if (cache != null && context == null
            && lockLevel == LockManager.LOCK_NONE)
        {
            PCData data = cache.get (sm.getObjectId ());
            if (data != null)
            {
                data.load (sm, fields, fetch, context);
                // A copy keeps the caller's set unchanged. It is left with the requested fields
                // still unloaded: if fields 1, 2 and 3 are asked for and the cache supplies 1 and
                // 2, the store loads only 3.
                fields = (BitSet) fields.clone ();
                fields.andNot (sm.getLoaded ());
                if (fields.length () == 0)
                    return true;
            }
        }

        if (!super.load (sm, fields, fetch, lockLevel, context))
            return false;
        // Only the fields just loaded from the store are cached.
        cache (sm, fields);
        return true;
    }

    /**
     * Cache the given fields of a clean instance.
     */
    private void cache (KodoStateManager sm, BitSet fields)
    {
        DataCache cache = getCache (sm.getMetaData ());
        // Only clean instances are cached, so new, deleted or dirty state never reaches the cache.
        if (cache == null || sm.isNew () || sm.isDeleted ()
            || sm.getDirty ().length () > 0)
            return;

        PCData data = cache.get (sm.getObjectId ());
        // A new entry takes every loaded field. An existing entry takes only the given fields.
        if (data == null)
        {
            data = newPCData (sm);
            cache.put (data);
        }
        else
            data.store (sm, fields);
    }

    private PCData newPCData (KodoStateManager sm)
    {
        DataCachePCDataGenerator gen = _mgr.getPCDataGenerator ();
        PCData data = (gen == null)
            ? new DataCachePCData (sm.getObjectId (), sm.getMetaData ())
            : gen.generatePCData (sm.getObjectId (), sm.getMetaData ());
        data.store (sm);
        return data;
    }

    public Collection flush (Collection sms)
    {
        Collection exceps = super.flush (sms);
        // Recorded after the store flush, even when that flush reports exceptions.
        _flushed.addAll (sms);
        return exceps;
    }

    /**
     * Commit, then put the changes of the transaction into the caches and
     * tell the query cache which classes changed.
     */
    public void commit ()
    {
        try
        {
            // Caches are updated only after the store commits. If either step throws, the flushed
            // set is still cleared.
            super.commit ();
            updateCaches ();
        }
        finally
        {
            _flushed.clear ();
        }
    }

    public void rollback ()
    {
        try
        {
            super.rollback ();
        }
        finally
        {
            _flushed.clear ();
        }
    }

    private void updateCaches ()
    {
        // per cache: additions, new updates, existing updates, deletes
        Map changes = new HashMap ();
        // Classes are collected even when they have no data cache, so the query cache hears of
        // them.
        Set classes = new HashSet ();
        KodoStateManager sm;
        DataCache cache;
        List[] lists;
        for (Iterator itr = _flushed.iterator (); itr.hasNext ();)
        {
            sm = (KodoStateManager) itr.next ();
            classes.add (sm.getMetaData ().getDescribedType ());
            cache = getCache (sm.getMetaData ());
            if (cache == null)
                continue;

            lists = (List[]) changes.get (cache);
            if (lists == null)
            {
                lists = new List[]{ new ArrayList (), new ArrayList (),
                    new ArrayList (), new ArrayList () };
                changes.put (cache, lists);
            }
            // List 0 holds additions, 1 updates not yet cached, 2 updates already cached, and 3
            // deletes. Deletion is checked first, so an instance made and deleted in one
            // transaction only counts as a delete.
            if (sm.isDeleted ())
                lists[3].add (sm.getObjectId ());
            else if (sm.isNew ())
                lists[0].add (newPCData (sm));
            else if (cache.containsKey (sm.getObjectId ()))
                lists[2].add (newPCData (sm));
            else
                lists[1].add (newPCData (sm));
        }

        Map.Entry entry;
        for (Iterator itr = changes.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            lists = (List[]) entry.getValue ();
            ((DataCache) entry.getKey ()).batchUpdate (lists[0], lists[1],
                lists[2], lists[3]);
        }

        QueryCache queries = _mgr.getQueryCache ();
        // The query cache is told only when something was flushed.
        if (queries != null && !classes.isEmpty ())
            queries.notifyChangedClasses (classes);
    }

    /**
     * Queries of the store, with their results cached in the query cache.
     */
    public KodoQuery newQuery (String language)
    {
        KodoQuery q = super.newQuery (language);
        QueryCache queries = _mgr.getQueryCache ();
        // With no query, or no query cache, the store's query is returned unwrapped.
        if (q == null || queries == null)
            return q;
        return new CacheAwareQuery ((KodoQuerySPI) q, queries);
    }

    private static DataCache getCache (ClassMetaData meta)
    {
        return (meta == null) ? null : meta.getDataCache ();
    }
}
