package kodo.ide.query;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.swing.SwingUtilities;

import kodo.ide.browser.JDOQueryBrowser;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.actions.MappingToolActionTest;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.runtime.Item;
import kodo.runtime.PersistenceManagerImpl;
import kodo.util.ClassResolver;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The query browser runs a JDOQL query built in its form against items in
 * HSQLDB, with persistence managers made directly behind the licence check
 * of the factory.
 */
public class QueryBrowserTest {

    private JDBCPersistenceManagerFactory _factory;

    private PersistenceManagerImpl newPM () {
        PersistenceManagerImpl pm = new PersistenceManagerImpl ();
        pm.initialize (_factory, new JDBCStoreManager (), null, null, false,
            0);
        return pm;
    }

    /**
     * A configuration with the dictionary and query compilation cache made
     * directly, behind their licence checks; its clones get them too.
     */
    public static class DirectConfiguration
        extends JDBCConfigurationImpl {

        {
            queryCompilationCache = new HashMap ();
            HSQLDictionary dict = new HSQLDictionary ();
            dict.batchLimit = 0;
            dbdictionary = dict;
        }
    }

    private static JDBCConfiguration newConfiguration (String db) {
        JDBCConfiguration conf = new DirectConfiguration ();
        conf.setConnectionDriverName ("org.hsqldb.jdbcDriver");
        conf.setConnectionURL ("jdbc:hsqldb:mem:" + db);
        conf.setConnectionUserName ("sa");
        conf.setMappingFactory ("db");
        return conf;
    }

    /**
     * Map the items in the configuration's database and store the given
     * number of them.
     */
    private void store (JDBCConfiguration conf, int items) {
        MappingTool tool = new MappingTool (conf);
        tool.refresh (Item.class);
        tool.record ();
        _factory = new JDBCPersistenceManagerFactory (conf);
        PersistenceManagerImpl pm = newPM ();
        pm.begin ();
        for (int i = 1; i <= items; i++)
            pm.makePersistent (new Item ("item" + i, i));
        pm.commit ();
        pm.close ();
    }

    @Test
    public void testExecuteQuery ()
        throws Exception {
        store (newConfiguration ("browser"), 3);

        // the browser's controller asks this factory for its managers
        final List pms = new ArrayList ();
        final PersistenceManagerFactory pmf = (PersistenceManagerFactory)
            Proxy.newProxyInstance (getClass ().getClassLoader (),
            new Class[]{ PersistenceManagerFactory.class },
            new InvocationHandler () {
                public Object invoke (Object proxy, Method m, Object[] args) {
                    if (!"getPersistenceManager".equals (m.getName ()))
                        throw new UnsupportedOperationException ();
                    pms.add (newPM ());
                    return pms.get (pms.size () - 1);
                }
            });
        final JDOQueryBrowser[] browser = new JDOQueryBrowser[1];
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                browser[0] = new JDOQueryBrowser (pmf, null);
                browser[0].getJDOQueryBuilder ().setQueryBuilderData
                    (new JDOQueryBuilder.QueryBuilderData (new String[]{
                    Item.class.getName (), "qty > p", "int p", "1", "", "",
                    "qty ascending", "", "" }));
            }
        });
        final QueryController controller = browser[0].getController ();
        // the actions are enabled once the form holds a valid query, when
        // the events queued by the form have run
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
            }
        });
        assertTrue (controller.getExecuteAction ().isEnabled ());
        assertEquals ("Item: qty > p", browser[0].getJDOQueryBuilder ().
            getQueryBuilderData ().toString ());

        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                controller.getExecuteAction ().actionPerformed (null);
            }
        });
        Iterator results = browser[0].getResults ().iterator ();
        assertEquals ("item2", ((Item) results.next ()).getName ());
        assertEquals ("item3", ((Item) results.next ()).getName ());
        assertFalse (results.hasNext ());

        // the manager that showed the SQL is closed again, once the events
        // queued before are done
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
            }
        });
        final int made = pms.size ();
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                controller.getSqlAction ().actionPerformed (null);
            }
        });
        assertTrue (((PersistenceManager) pms.get (made)).isClosed ());
    }

    /**
     * The factory that the workbench hands the query browser finds the
     * user's classes through the workbench's loader, where the thread's
     * loader can't see them.
     */
    @Test
    public void testWorkbenchFactoryLoadsClasses ()
        throws Exception {
        JDBCConfiguration conf = newConfiguration ("wbquery");
        store (conf, 1);
        final KodoWorkbench wb = MappingToolActionTest.newWorkbench (conf);
        wb.getRepository ().getDelegate ().getMetaData (Item.class,
            wb.getClassLoader (), true);
        // as KodoWorkbench.initialize sets it
        conf.setClassResolver (new ClassResolver () {
            public ClassLoader getClassLoader (Class context,
                ClassLoader env) {
                return wb.getClassLoader ();
            }
        });
        _factory = (JDBCPersistenceManagerFactory) wb.
            newPersistenceManagerFactory ();
        // the thread's loader doesn't see the user's classes
        Thread thread = Thread.currentThread ();
        ClassLoader prev = thread.getContextClassLoader ();
        thread.setContextClassLoader (new ClassLoader (prev) {
            protected Class loadClass (String name, boolean resolve)
                throws ClassNotFoundException {
                if (name.equals (Item.class.getName ()))
                    throw new ClassNotFoundException (name);
                return super.loadClass (name, resolve);
            }
        });
        try {
            PersistenceManagerImpl pm = newPM ();
            Query q = pm.newQuery (Item.class, "qty > 0");
            Iterator results = ((Collection) q.execute ()).iterator ();
            assertEquals ("item1", ((Item) results.next ()).getName ());
        } finally {
            thread.setContextClassLoader (prev);
        }
    }

    @Test
    public void testIncompleteQuery ()
        throws Exception {
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
                JDOQueryBuilder builder = new JDOQueryBuilder (null);
                // no candidate class, no query
                assertNull (builder.getQuery (null, true));
                builder.setCandidateClass ("no.such.Type");
                try {
                    builder.getQuery (null, true);
                    fail ();
                } catch (JDOUserException jue) {
                }
                builder.clear ();
                assertEquals ("", builder.getQueryBuilderData ().toString ());
            }
        });
    }
}
