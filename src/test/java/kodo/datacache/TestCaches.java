package kodo.datacache;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitListener;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.query.KodoQuerySPI;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The data cache (put, get, expiry) and the rules of query cache keys.
 */
public class TestCaches
{
    /**
     * An instance of the interface answering from the given map by method
     * name; other methods answer null or false.
     */
    private static Object stub (Class iface, final Map answers)
    {
        return Proxy.newProxyInstance (iface.getClassLoader (),
            new Class[]{ iface }, new InvocationHandler ()
            {
                public Object invoke (Object proxy, Method m, Object[] args)
                {
                    if (answers.containsKey (m.getName ()))
                        return answers.get (m.getName ());
                    return (m.getReturnType () == boolean.class)
                        ? Boolean.FALSE : null;
                }
            });
    }

    /**
     * As above, for an instance of all the given interfaces.
     */
    private static Object stub (Class[] ifaces, Map answers)
    {
        return Proxy.newProxyInstance (ifaces[0].getClassLoader (), ifaces,
            Proxy.getInvocationHandler (stub (ifaces[0], answers)));
    }

    private static ClassMetaData meta (Class type, int timeout,
        DataCache cache)
    {
        Map answers = new HashMap ();
        answers.put ("getDescribedType", type);
        answers.put ("getFields", new FieldMetaData[0]);
        answers.put ("getDataCacheTimeout", new Integer (timeout));
        answers.put ("getDataCache", cache);
        return (ClassMetaData) stub (ClassMetaData.class, answers);
    }

    private static DataCacheImpl newCache ()
    {
        DataCacheImpl cache = new DataCacheImpl ();
        cache.setConfiguration (new JDOConfigurationImpl (false));
        cache.endConfiguration ();
        return cache;
    }

    @Test
    public void testPutGetExpire ()
        throws Exception
    {
        DataCacheImpl cache = newCache ();
        ClassMetaData meta = meta (String.class, 50, cache);
        cache.put (new DataCachePCData ("a", meta));
        cache.put (new DataCachePCData ("b", meta (String.class, -1, cache)));
        assertEquals ("a", cache.get ("a").getObjectId ());
        assertEquals (String.class, cache.get ("b").getType ());
        assertNull (cache.get ("c"));
        assertEquals ("{0, 1}", cache.containsAll (Arrays.asList
            (new String[]{ "a", "b", "c" })).toString ());

        final List expired = new ArrayList ();
        cache.registerListener (new ExpirationListener ()
        {
            public void onExpire (ExpirationEvent event)
            {
                if (event.isExpired ())
                    expired.add (event.getObjectId ());
            }
        });
        Thread.sleep (100);
        assertFalse (cache.containsKey ("a"));
        assertNull (cache.get ("a"));
        assertEquals (Collections.singletonList ("a"), expired);
        assertNotNull (cache.get ("b"));

        cache.batchUpdate (Collections.EMPTY_LIST, Collections.singletonList
            (new DataCachePCData ("c", meta)), Collections.EMPTY_LIST,
            Collections.singletonList ("b"));
        assertNull (cache.get ("b"));
        assertNotNull (cache.get ("c"));
    }

    /**
     * An array of related instances is not cached, so no live instance is
     * handed to another persistence manager; an array of values is.
     */
    @Test
    public void testArrayOfRelatedInstancesNotCached ()
    {
        Map answers = new HashMap ();
        answers.put ("getDescribedType", String.class);
        answers.put ("getFields", new FieldMetaData[2]);
        answers.put ("getDataCacheTimeout", new Integer (-1));
        DataCachePCData data = new DataCachePCData ("a", (ClassMetaData)
            stub (ClassMetaData.class, answers));

        BitSet loaded = new BitSet ();
        loaded.set (0, 2);
        answers = new HashMap ();
        answers.put ("getLoaded", loaded);
        answers.put ("fetchField", new PersistenceCapable[]{ (PersistenceCapable)
            stub (PersistenceCapable.class, Collections.singletonMap
            ("jdoGetObjectId", "b")) });
        data.store ((KodoStateManager) stub (KodoStateManager.class, answers),
            BitSet.valueOf (new long[]{ 1 }));
        assertFalse (data.isLoaded (0));

        answers.put ("fetchField", new int[]{ 1, 2 });
        data.store ((KodoStateManager) stub (KodoStateManager.class, answers),
            BitSet.valueOf (new long[]{ 2 }));
        assertTrue (data.isLoaded (1));
    }

    private static KodoQuerySPI query (ClassMetaData meta, String filter,
        Object candidates)
    {
        Map answers = new HashMap ();
        answers.put ("getAccessPathMetaDatas", new ClassMetaData[]{ meta });
        answers.put ("getCandidateCollection", candidates);
        answers.put ("getLanguage", "javax.jdo.query.JDOQL");
        answers.put ("getQueryString", "SELECT FROM x WHERE " + filter);
        answers.put ("getStartIndex", new Long (0));
        answers.put ("getEndIndex", new Long (Long.MAX_VALUE));
        answers.put ("getPersistenceManager", stub
            (KodoPersistenceManager.class, new HashMap ()));
        return (KodoQuerySPI) stub (KodoQuerySPI.class, answers);
    }

    @Test
    public void testQueryKeys ()
    {
        ClassMetaData meta = meta (Number.class, 60000, newCache ());
        KodoQuerySPI q = query (meta, "a == p", null);
        QueryKey key = QueryKey.newInstance (q, "x");
        assertEquals (key, QueryKey.newInstance (query (meta, "a == p",
            null), "x"));
        assertFalse (key.equals (QueryKey.newInstance (q, "y")));
        assertFalse (key.equals (QueryKey.newInstance (query (meta, "b",
            null), "x")));
        assertEquals (60000, key.getTimeout ());

        // changes to the class or a subclass drop the cached result
        assertTrue (key.changeInvalidatesQuery (Collections.singleton
            (Integer.class)));
        assertFalse (key.changeInvalidatesQuery (Collections.singleton
            (String.class)));
        QueryCacheImpl queries = new QueryCacheImpl ();
        queries.setConfiguration (new JDOConfigurationImpl (false));
        queries.endConfiguration ();
        queries.put (key, Collections.singletonList ("r"));
        queries.notifyChangedClasses (Collections.singleton (String.class));
        assertEquals (Collections.singletonList ("r"), queries.get (key));
        queries.notifyChangedClasses (Collections.singleton (Long.class));
        assertNull (queries.get (key));

        // in-memory queries and classes without data cache are not cached
        assertNull (QueryKey.newInstance (query (meta, "a",
            Collections.EMPTY_LIST)));
        assertNull (QueryKey.newInstance (query (meta (Number.class, 60000,
            null), "a", null)));
    }

    /**
     * The same SQL over two candidate classes gives two keys, so neither
     * query is answered with the rows of the other.
     */
    @Test
    public void testQueryKeysOfCandidates ()
    {
        ClassMetaData meta = meta (Number.class, 60000, newCache ());
        Map answers = new HashMap ();
        answers.put ("getAccessPathMetaDatas", new ClassMetaData[]{ meta });
        answers.put ("getLanguage", "javax.jdo.query.SQL");
        answers.put ("getQueryString", "SELECT * FROM NUMS");
        answers.put ("getStartIndex", new Long (0));
        answers.put ("getEndIndex", new Long (Long.MAX_VALUE));
        answers.put ("getPersistenceManager", stub
            (KodoPersistenceManager.class, new HashMap ()));
        answers.put ("getCandidateClass", Integer.class);
        QueryKey ints = QueryKey.newInstance ((KodoQuerySPI) stub
            (KodoQuerySPI.class, answers));
        answers.put ("getCandidateClass", Long.class);
        assertFalse (ints.equals (QueryKey.newInstance ((KodoQuerySPI) stub
            (KodoQuerySPI.class, answers))));
    }

    /**
     * A cache-aware unique query over a delegate whose execute answers the
     * given result with values of the given types.
     */
    private static CacheAwareQuery uniqueQuery (Class[] types, Object result)
    {
        Map pm = new HashMap ();
        pm.put ("getConfiguration", stub (JDOConfiguration.class,
            new HashMap ()));
        Map answers = new HashMap ();
        answers.put ("getAccessPathMetaDatas", new ClassMetaData[]{
            meta (Number.class, 60000, newCache ()) });
        answers.put ("getLanguage", "javax.jdo.query.JDOQL");
        answers.put ("getQueryString", "SELECT UNIQUE FROM x");
        answers.put ("getStartIndex", new Long (0));
        answers.put ("getEndIndex", new Long (Long.MAX_VALUE));
        answers.put ("getPersistenceManager", stub (new Class[]{
            KodoPersistenceManagerSPI.class, Transaction.class }, pm));
        answers.put ("getFetchConfiguration", new FetchConfiguration ());
        answers.put ("isUnique", Boolean.TRUE);
        answers.put ("getResultTypes", types);
        answers.put ("execute", result);
        QueryCacheImpl cache = new QueryCacheImpl ();
        cache.setConfiguration (new JDOConfigurationImpl (false));
        cache.endConfiguration ();
        return new CacheAwareQuery ((KodoQuerySPI) stub (new Class[]{
            KodoQuerySPI.class, Query.class }, answers), cache);
    }

    /**
     * A unique projection that finds no row answers null, then from the
     * cache.
     */
    @Test
    public void testUniqueProjectionWithoutRow ()
    {
        CacheAwareQuery q = uniqueQuery (new Class[]{ String.class,
            Integer.class }, null);
        assertNull (q.execute ());
        assertNull (q.execute ());
    }

    /**
     * A decimal sum is cached and answered again.
     */
    @Test
    public void testUniqueDecimalResult ()
    {
        CacheAwareQuery q = uniqueQuery (new Class[]{ BigDecimal.class },
            new BigDecimal ("2.50"));
        assertEquals (new BigDecimal ("2.50"), q.execute ());
        assertEquals (new BigDecimal ("2.50"), q.execute ());
    }

    /**
     * The cache manager registers a configured CacheImpl with the MBean
     * server through CacheImplMBeanFactory.
     */
    @Test
    public void testCacheImplMBean ()
        throws Exception
    {
        MBeanServer server = MBeanServerFactory.newMBeanServer ();
        Map answers = new HashMap ();
        answers.put ("getMBeanServer", server);
        answers.put ("getLogFactory", new JDOConfigurationImpl (false).
            getLogFactory ());
        JDOConfiguration conf = (JDOConfiguration) stub
            (JDOConfiguration.class, answers);
        answers.put ("getRemoteCommitEventManager",
            new RemoteCommitEventManager (conf)
            {
                public void registerListener (RemoteCommitListener l)
                {
                }
            });
        CacheImpl cache = new CacheImpl ();
        cache.setConfiguration (new JDOConfigurationImpl (false));
        cache.endConfiguration ();

        Method process = DataCacheManager.class.getDeclaredMethod
            ("process", new Class[]{ DataCache.class });
        process.setAccessible (true);
        process.invoke (new DataCacheManager (conf), new Object[]{ cache });
        assertEquals (1, server.queryNames (new ObjectName
            ("com.belridex:type=CacheImpl,name=default,*"), null).size ());
    }
}
