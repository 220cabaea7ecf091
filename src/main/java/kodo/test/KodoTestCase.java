package kodo.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import junit.framework.TestCase;

import kodo.conf.JDOConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.PersistenceManagerFactoryImpl;

/**
 * Base of the tests that run against a store. Its persistence managers
 * come from the factory of its properties, as an application gets them;
 * the store is an HSQLDB database in memory unless system properties of
 * the javax.jdo and kodo settings say otherwise.
 */
public abstract class KodoTestCase
    extends TestCase {

    /**
     * Powers of two, so platforms can be combined into one mask; PLATFORM_OTHER is zero and
     * matches no bit.
     */
    public static final long PLATFORM_OTHER = 0;
    public static final long PLATFORM_HSQL = 1;
    public static final long PLATFORM_POSTGRESQL = 2;
    public static final long PLATFORM_MYSQL = 4;
    public static final long PLATFORM_SQLSERVER = 8;
    public static final long PLATFORM_ORACLE = 16;

    /**
     * Parallel to PLATFORMS: entry i of each belongs together, so both change together. mariadb
     * URLs count as MySQL.
     */
    private static final String[] URL_PLATFORMS = new String[]{
        "hsqldb", "postgresql", "mysql", "mariadb", "sqlserver", "oracle" };
    private static final long[] PLATFORMS = new long[]{ PLATFORM_HSQL,
        PLATFORM_POSTGRESQL, PLATFORM_MYSQL, PLATFORM_MYSQL,
        PLATFORM_SQLSERVER, PLATFORM_ORACLE };

    private PersistenceManagerFactory _pmf = null;
    private final List _pms = new ArrayList ();

    /**
     * The settings of the configuration: the defaults, overridden by the
     * system properties of the same prefixes, then by the given pairs of
     * names and values.
     */
    public Properties getProperties (String[] props) {
        Properties p = new Properties ();
        p.put ("javax.jdo.PersistenceManagerFactoryClass",
            "kodo.jdbc.runtime.JDBCPersistenceManagerFactory");
        p.put ("javax.jdo.option.ConnectionDriverName",
            "org.hsqldb.jdbcDriver");
        p.put ("javax.jdo.option.ConnectionURL", "jdbc:hsqldb:mem:kodotest");
        p.put ("javax.jdo.option.ConnectionUserName", "sa");
        p.put ("javax.jdo.option.ConnectionPassword", "");
        p.put ("kodo.jdbc.SynchronizeMappings", "buildSchema");
        // System properties override the HSQLDB defaults; kodo.test. settings stay out of the
        // factory configuration.
        for (Iterator itr = System.getProperties ().keySet ().iterator ();
            itr.hasNext ();) {
            String key = (String) itr.next ();
            if ((key.startsWith ("kodo.") || key.startsWith ("javax.jdo."))
                && !key.startsWith ("kodo.test."))
                p.put (key, System.getProperty (key));
        }
        // Entries are name, value pairs. A null array adds nothing, and an odd last entry is
        // ignored.
        for (int i = 0; props != null && i + 1 < props.length; i += 2)
            p.put (props[i], props[i + 1]);
        return p;
    }

    /**
     * The configuration of this test's persistence managers.
     */
    public JDOConfiguration getConfiguration () {
        return ((PersistenceManagerFactoryImpl) getFactory ())
            .getConfiguration ();
    }

    /**
     * Return a new persistence manager, closed at the end of the test if
     * still open.
     */
    public KodoPersistenceManager getPM () {
        KodoPersistenceManager pm = (KodoPersistenceManager) getFactory ()
            .getPersistenceManager ();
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
            // Reached with an active transaction only if something failed before commit. Rolling
            // back first lets close succeed, since JDO refuses to close a manager with an active
            // transaction.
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
        // A null URL becomes "null", which matches no prefix and gives PLATFORM_OTHER. Lower case
        // lets "jdbc:HSQLDB:" match as well.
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
        // A skipped test runs neither setUp nor tearDown, since JUnit calls both from runBare.
        if (!skipTest ())
            super.runBare ();
    }

    protected void tearDown ()
        throws Exception {
        // Closes only managers the test left open, rolling back first for the same reason as in
        // deleteAll.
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

    private PersistenceManagerFactory getFactory () {
        // Built once per test instance from the default and system settings, with no extra pairs.
        if (_pmf == null)
            _pmf = JDOHelper.getPersistenceManagerFactory (getProperties
                (null));
        return _pmf;
    }
}
