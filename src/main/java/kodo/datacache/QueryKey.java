package kodo.datacache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuerySPI;
import kodo.runtime.DelegatingStoreManager;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.StoreManager;

/**
 * The key of a query result in the {@link QueryCache}: the query string,
 * range and parameter values, with the classes the query reads. Queries
 * over candidate collections, over classes that are not in a data cache,
 * over classes changed by the current transaction, or with new or changed
 * instances as parameters cannot be cached.
 */
public class QueryKey
    implements Serializable
{
    /**
     * A sentinel compared by identity.
     */
    private static final Object UNCACHEABLE = new Object ();

    private final String _query;
    private final long _start;
    private final long _end;
    private final Object _params;
    /**
     * The class names and the timeout take no part in equals or hashCode.
     */
    private final Set _classNames;
    private final int _timeout;

    private QueryKey (String query, long start, long end, Object params,
        Set classNames, int timeout)
    {
        _query = query;
        _start = start;
        _end = end;
        _params = params;
        _classNames = classNames;
        _timeout = timeout;
    }

    /**
     * The key of the query without parameters, or null if the query cannot
     * be cached.
     */
    public static QueryKey newInstance (KodoQuerySPI q)
    {
        return newInstance (q, new Object[0]);
    }

    public static QueryKey newInstance (KodoQuerySPI q, Object p1)
    {
        return newInstance (q, new Object[]{ p1 });
    }

    public static QueryKey newInstance (KodoQuerySPI q, Object p1, Object p2)
    {
        return newInstance (q, new Object[]{ p1, p2 });
    }

    public static QueryKey newInstance (KodoQuerySPI q, Object p1, Object p2,
        Object p3)
    {
        return newInstance (q, new Object[]{ p1, p2, p3 });
    }

    public static QueryKey newInstance (KodoQuerySPI q, Object[] params)
    {
        // A null parameter array counts as no parameters. Arrays.asList gives list equality, so
        // equal values make equal keys.
        Object key = toKey (Arrays.asList ((params == null) ? new Object[0]
            : params));
        return (key == UNCACHEABLE) ? null : create (q, key);
    }

    public static QueryKey newInstance (KodoQuerySPI q, Map params)
    {
        Object key = toKey ((params == null) ? new HashMap () : params);
        return (key == UNCACHEABLE) ? null : create (q, key);
    }

    private static QueryKey create (KodoQuerySPI q, Object params)
    {
        // Queries over a candidate collection are never cached.
        if (q.getCandidateCollection () != null)
            return null;
        ClassMetaData[] metas = q.getAccessPathMetaDatas ();
        // Without access path classes, no change could be known to invalidate the result, so none
        // is cached.
        if (metas == null || metas.length == 0)
            return null;

        Set names = new HashSet ();
        int timeout = -1;
        int metaTimeout;
        for (int i = 0; i < metas.length; i++)
        {
            if (metas[i].getDataCache () == null)
                return null;
            names.add (metas[i].getDescribedType ().getName ());
            metaTimeout = metas[i].getDataCacheTimeout ();
            // The key takes the smallest non-negative timeout among the classes, or -1 if all are
            // negative. Timeouts of 3000 and 1000 give 1000; -1 and 5000 give 5000.
            if (metaTimeout < 0)
                metaTimeout = metas[i].getRepository ().getConfiguration ().
                    getDataCacheTimeout ();
            if (metaTimeout >= 0 && (timeout < 0 || metaTimeout < timeout))
                timeout = metaTimeout;
        }

        // results would not show the changes flushed in this transaction
        StoreManager store = ((KodoPersistenceManager) q.
            getPersistenceManager ()).getStoreManager (false);
        // Delegating store managers are unwrapped until the data cache store manager is found, if
        // there is one.
        while (store instanceof DelegatingStoreManager
            && !(store instanceof DataCacheStoreManager))
            store = ((DelegatingStoreManager) store).getDelegate ();
        if (store instanceof DataCacheStoreManager)
            for (Iterator itr = ((DataCacheStoreManager) store).
                getFlushedClasses ().iterator (); itr.hasNext ();)
                if (isAssignable ((Class) itr.next (), names))
                    return null;

        // The language, candidate class and subclass flag are part of the key, so the same text
        // with another candidate gives another key.
        return new QueryKey (q.getLanguage () + ":" + q.getCandidateClass ()
            + ":" + q.hasSubclasses () + ":" + q.getQueryString (),
            q.getStartIndex (), q.getEndIndex (), params, names, timeout);
    }

    /**
     * The cacheable form of a parameter value: persistent instances by
     * oid, collections and maps converted deeply.
     */
    private static Object toKey (Object val)
    {
        if (val instanceof PersistenceCapable)
        {
            // Only clean persistent instances are cacheable. For others, the oid does not stand
            // for the state the query would see.
            if (!JDOHelper.isPersistent (val) || JDOHelper.isNew (val)
                || JDOHelper.isDirty (val) || JDOHelper.isDeleted (val))
                return UNCACHEABLE;
            return JDOHelper.getObjectId (val);
        }
        if (val instanceof Map)
        {
            Map map = new HashMap ();
            Map.Entry entry;
            Object key;
            for (Iterator itr = ((Map) val).entrySet ().iterator ();
                itr.hasNext ();)
            {
                entry = (Map.Entry) itr.next ();
                // Map keys are kept as given; only values are converted.
                key = toKey (entry.getValue ());
                if (key == UNCACHEABLE)
                    return UNCACHEABLE;
                map.put (entry.getKey (), key);
            }
            return map;
        }
        if (val instanceof Collection)
        {
            // Every collection becomes a list, so Set parameters are compared in their iteration
            // order.
            List list = new ArrayList (((Collection) val).size ());
            Object key;
            for (Iterator itr = ((Collection) val).iterator (); itr.hasNext ();)
            {
                key = toKey (itr.next ());
                if (key == UNCACHEABLE)
                    return UNCACHEABLE;
                list.add (key);
            }
            return list;
        }
        return val;
    }

    private static boolean isAssignable (Class cls, Set names)
    {
        // Walks superclasses only, not interfaces.
        for (; cls != null; cls = cls.getSuperclass ())
            if (names.contains (cls.getName ()))
                return true;
        return false;
    }

    /**
     * Whether changes to instances of the given classes change the
     * result of this query.
     */
    public boolean changeInvalidatesQuery (Collection classes)
    {
        for (Iterator itr = classes.iterator (); itr.hasNext ();)
            if (isAssignable ((Class) itr.next (), _classNames))
                return true;
        return false;
    }

    /**
     * Milliseconds the result may stay cached, or -1 for no limit.
     */
    public int getTimeout ()
    {
        return _timeout;
    }

    public int hashCode ()
    {
        // The longs are cut to ints, so an end of -1 adds -1 to the hash.
        return _query.hashCode () ^ (int) _start ^ (int) _end
            ^ ((_params == null) ? 0 : _params.hashCode ());
    }

    public boolean equals (Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof QueryKey))
            return false;
        QueryKey qk = (QueryKey) other;
        return _query.equals (qk._query) && _start == qk._start
            && _end == qk._end && ((_params == null) ? qk._params == null
            : _params.equals (qk._params));
    }

    public String toString ()
    {
        return "QueryKey[" + _query + "; params " + _params + "; range "
            + _start + "-" + _end + "]";
    }
}
