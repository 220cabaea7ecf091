package kodo.test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.PersistenceManager;

import junit.framework.TestCase;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.datacache.DataCacheStoreManager;
import kodo.event.RemoteCommitEventManager;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.StoreManager;

/**
 * Base of the tests that run against a store. Its persistence managers
 * are built directly over a new store manager, as the factory builds
 * them. The configuration and store manager classes are named by the
 * system properties kodo.test.Configuration and kodo.test.StoreManager;
 * the store is an HSQLDB database in memory unless system properties of
 * the javax.jdo and kodo settings say otherwise.
 */
public abstract class KodoTestCase
    extends TestCase {

    public static final long PLATFORM_OTHER = 0;
    public static final long PLATFORM_HSQL = 1;
    public static final long PLATFORM_POSTGRESQL = 2;
    public static final long PLATFORM_MYSQL = 4;
    public static final long PLATFORM_SQLSERVER = 8;
    public static final long PLATFORM_ORACLE = 16;

    private static final String[] URL_PLATFORMS = new String[]{
        "hsqldb", "postgresql", "mysql", "mariadb", "sqlserver", "oracle" };
    private static final long[] PLATFORMS = new long[]{ PLATFORM_HSQL,
        PLATFORM_POSTGRESQL, PLATFORM_MYSQL, PLATFORM_MYSQL,
        PLATFORM_SQLSERVER, PLATFORM_ORACLE };

    private Factory _pmf = null;
    private final List _pms = new ArrayList ();

    /**
     * The settings of the configuration: the defaults, overridden by the
     * system properties of the same prefixes, then by the given pairs of
     * names and values.
     */
    public Properties getProperties (String[] props) {
        Properties p = new Properties ();
        p.put ("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbcDriver");
        p.put ("javax.jdo.option.ConnectionURL", "jdbc:hsqldb:mem:kodotest");
        p.put ("javax.jdo.option.ConnectionUserName", "sa");
        p.put ("javax.jdo.option.ConnectionPassword", "");
        p.put ("kodo.jdbc.SynchronizeMappings", "buildSchema");
        for (Iterator itr = System.getProperties ().keySet ().iterator ();
            itr.hasNext ();) {
            String key = (String) itr.next ();
            if ((key.startsWith ("kodo.") || key.startsWith ("javax.jdo."))
                && !key.startsWith ("kodo.test."))
                p.put (key, System.getProperty (key));
        }
        for (int i = 0; props != null && i + 1 < props.length; i += 2)
            p.put (props[i], props[i + 1]);
        return p;
    }

    /**
     * The configuration of this test's persistence managers.
     */
    public JDOConfiguration getConfiguration () {
        return getFactory ().getConfiguration ();
    }

    /**
     * Return a new persistence manager, closed at the end of the test if
     * still open.
     */
    public KodoPersistenceManager getPM () {
        Factory pmf = getFactory ();
        JDOConfiguration conf = pmf.getConfiguration ();
        StoreManager sm = pmf.newStoreManager ();
        if (conf.getDataCacheManager ().isCachingEnabled ())
            sm = new DataCacheStoreManager (sm);
        PersistenceManagerImpl pm = conf.newPersistenceManagerImplInstance ();
        pm.initialize (pmf, sm, conf.getConnectionUserName (),
            conf.getConnectionPassword (), false,
            conf.getConnectionRetainModeConstant ());
        pmf.configure (pm);
        RemoteCommitEventManager remote = conf.getRemoteCommitEventManager ();
        if (remote.areRemoteEventsEnabled ())
            pm.registerListener (remote);
        _pms.add (pm);
        return pm;
    }

    /**
     * Delete all stored instances of the class and its subclasses.
     */
    public void deleteAll (Class cls) {
        PersistenceManager pm = getPM ();
        try {
            pm.currentTransaction ().begin ();
            pm.deletePersistentAll ((Collection) pm.newQuery (cls)
                .execute ());
            pm.currentTransaction ().commit ();
        } finally {
            if (pm.currentTransaction ().isActive ())
                pm.currentTransaction ().rollback ();
            pm.close ();
        }
    }

    /**
     * The database platform of the connection URL, one of the PLATFORM
     * constants.
     */
    public long getCurrentPlatform () {
        String url = String.valueOf (getConfiguration ().getConnectionURL ())
            .toLowerCase ();
        for (int i = 0; i < URL_PLATFORMS.length; i++)
            if (url.startsWith ("jdbc:" + URL_PLATFORMS[i] + ":"))
                return PLATFORMS[i];
        return PLATFORM_OTHER;
    }

    /**
     * Whether to skip this test; none is skipped by default.
     */
    protected boolean skipTest () {
        return false;
    }

    /**
     * Report a known bug that the test ran into, without failing it.
     */
    public void bug (int id, Throwable t, String desc) {
        System.err.println ("Known bug " + id + " in " + getName () + ": "
            + desc + " (" + t + ")");
    }

    public void runBare ()
        throws Throwable {
        if (!skipTest ())
            super.runBare ();
    }

    protected void tearDown ()
        throws Exception {
        for (int i = 0; i < _pms.size (); i++) {
            PersistenceManager pm = (PersistenceManager) _pms.get (i);
            if (pm.isClosed ())
                continue;
            if (pm.currentTransaction ().isActive ())
                pm.currentTransaction ().rollback ();
            pm.close ();
        }
        _pms.clear ();
        super.tearDown ();
    }

    private Factory getFactory () {
        if (_pmf == null) {
            JDOConfiguration conf = (JDOConfiguration) newInstance
                ("kodo.test.Configuration",
                "kodo.jdbc.conf.JDBCConfigurationImpl");
            conf.fromProperties (getProperties (null));
            beginBehindLicense (conf);
            _pmf = new Factory (conf);
        }
        return _pmf;
    }

    /**
     * Tests begin behind the licence checks: give the configuration the
     * dictionary (batching off) and query compilation cache that it makes
     * only for a licence key.
     */
    private static void beginBehindLicense (JDOConfiguration conf) {
        if (conf instanceof JDBCConfiguration && String.valueOf
            (conf.getConnectionURL ()).startsWith ("jdbc:hsqldb:")) {
            HSQLDictionary dict = new HSQLDictionary ();
            dict.batchLimit = 0;
            ((JDBCConfiguration) conf).setDBDictionary (dict);
        }
        try {
            Field cache = JDOConfigurationImpl.class.getDeclaredField
                ("queryCompilationCache");
            cache.setAccessible (true);
            cache.set (conf, Collections.synchronizedMap (new HashMap ()));
        } catch (Exception e) {
            throw new IllegalStateException (e.toString ());
        }
    }

    private static Object newInstance (String prop, String def) {
        try {
            return Class.forName (System.getProperty (prop, def))
                .newInstance ();
        } catch (Exception e) {
            throw new IllegalStateException (e.toString ());
        }
    }

    /**
     * The factory the persistence managers belong to.
     */
    private static class Factory
        extends PersistenceManagerFactoryImpl {

        public Factory (JDOConfiguration conf) {
            super (conf);
        }

        protected StoreManager newStoreManager () {
            return (StoreManager) newInstance ("kodo.test.StoreManager",
                "kodo.jdbc.runtime.JDBCStoreManager");
        }

        void configure (PersistenceManagerImpl pm) {
            configurePersistenceManager (pm);
        }
    }
}
