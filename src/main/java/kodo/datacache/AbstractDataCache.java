package kodo.datacache;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;
import com.belridex.manage.BucketStatistic;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.event.RemoteCommitEvent;
import kodo.runtime.PCData;

import serp.util.Localizer;

/**
 * Base of data caches: expiration of timed out data, statistics, logging,
 * expiration events and the handling of remote commits. Subclasses keep
 * the data.
 */
public abstract class AbstractDataCache
    implements DataCache, Configurable
{
    private static final Localizer s_loc = Localizer.forPackage
        (AbstractDataCache.class);

    protected JDOConfiguration conf;
    protected Log log;

    private String _name = null;
    private String _schedule = null;
    private ExpirationEventManager _events = null;
    private int _hits = 0;
    private int _misses = 0;
    /**
     * Set to the running totals below on every lookup.
     */
    private final BucketStatistic _numHits = new BucketStatistic
        ("cache.hits", "Cache Hits", "Count", 1, 1, 1000L);
    private final BucketStatistic _numMisses = new BucketStatistic
        ("cache.misses", "Cache Misses", "Count", 1, 1, 1000L);

    /**
     * Storage hooks of subclasses. getInternal may return timed-out data; get and containsKey
     * check isTimedOut themselves.
     */
    protected abstract DataCachePCData getInternal (Object key);

    protected abstract DataCachePCData putInternal (Object key,
        DataCachePCData data);

    protected abstract DataCachePCData removeInternal (Object key);

    protected abstract void removeAllInternal (Class cls, boolean subclasses);

    protected abstract void clearInternal ();

    public String getName ()
    {
        return _name;
    }

    public void setName (String name)
    {
        _name = name;
    }

    /**
     * When to clear this cache, as minutes, hours, days of the month,
     * months and days of the week (from 1 for Sunday), each a list of
     * numbers or <code>*</code>.
     */
    public String getEvictionSchedule ()
    {
        return _schedule;
    }

    public void setEvictionSchedule (String schedule)
    {
        _schedule = schedule;
    }

    public PCData get (Object oid)
    {
        DataCachePCData data = getInternal (oid);
        // Timed-out data is dropped on read, reported to listeners as expired and counted as a
        // miss.
        if (data != null && data.isTimedOut ())
        {
            removeInternal (oid);
            keyRemoved (oid, true);
            data = null;
        }

        if (data == null)
            _numMisses.setValue (++_misses);
        else
            _numHits.setValue (++_hits);
        // The trace message is only built when tracing is on.
        if (log.isTraceEnabled ())
            log.trace (s_loc.get ((data == null) ? "cache-miss" : "cache-hit",
                oid));
        return data;
    }

    public PCData put (PCData data)
    {
        if (log.isTraceEnabled ())
            log.trace (s_loc.get ("cache-put", data.getObjectId ()));
        // Keyed by the data's own oid; data that is not a DataCachePCData fails with a
        // ClassCastException.
        return putInternal (data.getObjectId (), (DataCachePCData) data);
    }

    public PCData remove (Object oid)
    {
        PCData data = removeInternal (oid);
        if (log.isTraceEnabled ())
            log.trace (s_loc.get ((data == null) ? "cache-remove-miss"
                : "cache-remove-hit", oid));
        return data;
    }

    public void removeAll (Collection oids)
    {
        for (Iterator itr = oids.iterator (); itr.hasNext ();)
            remove (itr.next ());
    }

    /**
     * Drop the data of all instances of the given class.
     */
    public void removeAll (Class cls, boolean subclasses)
    {
        removeAllInternal (cls, subclasses);
    }

    public void clear ()
    {
        clearInternal ();
        if (log.isTraceEnabled ())
            log.trace (s_loc.get ("cache-clear", _name));
    }

    public boolean containsKey (Object oid)
    {
        DataCachePCData data = getInternal (oid);
        // Unlike get, leaves timed-out data in place and counts no hit or miss.
        return data != null && !data.isTimedOut ();
    }

    public BitSet containsAll (Collection oids)
    {
        // Bit i stands for the i-th oid in iteration order: for oids a, b, c with only c cached,
        // only bit 2 is set.
        BitSet set = new BitSet (oids.size ());
        int i = 0;
        for (Iterator itr = oids.iterator (); itr.hasNext (); i++)
            if (containsKey (itr.next ()))
                set.set (i);
        return set;
    }

    public void batchUpdate (Collection additions, Collection newUpdates,
        Collection existingUpdates, Collection deletes)
    {
        // Deletes go first, so an oid both deleted and added keeps its new data; among the puts,
        // later ones replace earlier data of the same oid.
        removeAll (deletes);
        putAll (additions);
        putAll (newUpdates);
        putAll (existingUpdates);
    }

    private void putAll (Collection datas)
    {
        for (Iterator itr = datas.iterator (); itr.hasNext ();)
            put ((PCData) itr.next ());
    }

    public void registerListener (ExpirationListener listen)
    {
        // _events is created by setConfiguration, which must have run before listeners are
        // registered or removed.
        _events.registerListener (listen);
    }

    public boolean removeListener (ExpirationListener listen)
    {
        return _events.removeListener (listen);
    }

    /**
     * Tell the expiration listeners that the entry of the key went.
     */
    protected void keyRemoved (Object key, boolean expired)
    {
        // The null check lets entries go before setConfiguration; an event is only built when
        // someone listens.
        if (_events != null && _events.hasListeners ())
            _events.fireEvent (new ExpirationEvent (this, key, expired));
    }

    public int getHitCount ()
    {
        return _hits;
    }

    public int getMissCount ()
    {
        return _misses;
    }

    /**
     * The hit and miss statistics.
     */
    public Collection getStatistics ()
    {
        Collection stats = new ArrayList (2);
        stats.add (_numHits);
        stats.add (_numMisses);
        return stats;
    }

    /**
     * Drop the data that changed in another process, and the query
     * results of the classes that changed.
     */
    public void afterCommit (RemoteCommitEvent event)
    {
        Set classes = new HashSet ();
        // For payload type 2 the event is read by class names, dropping all cached data of those
        // classes but not of their subclasses; otherwise by object ids.
        if (event.getPayloadType () == 2)
        {
            addClasses (classes, event.getUpdatedClassNames ());
            addClasses (classes, event.getDeletedClassNames ());
            for (Iterator itr = classes.iterator (); itr.hasNext ();)
                removeAll ((Class) itr.next (), false);
        }
        else
        {
            // Only oids actually cached here add their class; uncached ones add nothing.
            removeChanged (classes, event.getUpdatedObjectIds ());
            removeChanged (classes, event.getDeletedObjectIds ());
        }
        // Added instances drop no cached data but still make query results of their classes stale.
        addClasses (classes, event.getAddedClassNames ());

        QueryCache queries = conf.getDataCacheManager ().getQueryCache ();
        // Without a query cache, or with no class found, no query is told.
        if (queries != null && !classes.isEmpty ())
            queries.notifyChangedClasses (classes);
    }

    private void removeChanged (Set classes, Collection oids)
    {
        if (oids == null)
            return;
        PCData data;
        for (Iterator itr = oids.iterator (); itr.hasNext ();)
        {
            data = remove (itr.next ());
            if (data != null)
                classes.add (data.getType ());
        }
    }

    private void addClasses (Set classes, Collection names)
    {
        if (names == null)
            return;
        for (Iterator itr = names.iterator (); itr.hasNext ();)
        {
            try
            {
                // Loaded without initializing, through the context class loader; names that do not
                // load are skipped, so their queries are not notified.
                classes.add (Class.forName ((String) itr.next (), false,
                    Thread.currentThread ().getContextClassLoader ()));
            }
            catch (ClassNotFoundException cnfe)
            {
            }
        }
    }

    public void close ()
    {
        // Drops the data only; listeners stay registered.
        clearInternal ();
    }

    public void setConfiguration (Configuration config)
    {
        conf = (JDOConfiguration) config;
        log = conf.getLog (JDOConfiguration.LOG_DATACACHE);
        // log and _events come only from here; get, put, remove and clear use log unchecked, so
        // this must run first.
        _events = new ExpirationEventManager (conf);
    }

    public void startConfiguration ()
    {
    }

    public void endConfiguration ()
    {
        // A cache left unnamed after configuration is called "default".
        if (_name == null)
            _name = "default";
    }

    public String toString ()
    {
        return "[" + super.toString () + ":" + _name + "]";
    }
}
