package kodo.ide.query;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.SwingUtilities;

import kodo.ide.browser.JDOQueryBrowser;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.DBMappingFactory;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.runtime.Item;
import kodo.runtime.PersistenceManagerImpl;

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

    @Test
    public void testExecuteQuery ()
        throws Exception {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl () {
            {
                // made directly, behind the licence check of the
                // configuration's query compilation cache
                queryCompilationCache = new HashMap ();
            }
        };
        conf.setConnectionDriverName ("org.hsqldb.jdbcDriver");
        conf.setConnectionURL ("jdbc:hsqldb:mem:browser");
        conf.setConnectionUserName ("sa");
        // made directly, behind the licence check of the dictionary factory
        HSQLDictionary dict = new HSQLDictionary ();
        dict.batchLimit = 0;
        conf.setDBDictionary (dict);
        DBMappingFactory mappings = new DBMappingFactory ();
        mappings.setConfiguration (conf);
        mappings.endConfiguration ();
        conf.setMappingFactory (mappings);
        MappingTool tool = new MappingTool (conf);
        tool.refresh (Item.class);
        tool.record ();
        _factory = new JDBCPersistenceManagerFactory (conf);
        PersistenceManagerImpl pm = newPM ();
        pm.begin ();
        for (int i = 1; i <= 3; i++)
            pm.makePersistent (new Item ("item" + i, i));
        pm.commit ();
        pm.close ();

        // the browser's controller asks this factory for its managers
        final PersistenceManagerFactory pmf = (PersistenceManagerFactory)
            Proxy.newProxyInstance (getClass ().getClassLoader (),
            new Class[]{ PersistenceManagerFactory.class },
            new InvocationHandler () {
                public Object invoke (Object proxy, Method m, Object[] args) {
                    if (!"getPersistenceManager".equals (m.getName ()))
                        throw new UnsupportedOperationException ();
                    return newPM ();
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
