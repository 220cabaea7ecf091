package kodo.test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.PersistenceManagerImpl;
import kodo.runtime.StoreManager;

/**
 * Persistence managers for a {@link KodoTestCase}, built directly over a
 * {@link JDBCStoreManager} behind the licence check of the factory. The
 * configuration gets the dictionary (batching off) and the query
 * compilation cache that it makes only for a licence key.
 */
public class DirectFactory
    extends PersistenceManagerFactoryImpl {

    public DirectFactory (Properties props) {
        super (new Conf ());
        getConfiguration ().fromProperties (props);
        HSQLDictionary dict = new HSQLDictionary ();
        dict.batchLimit = 0;
        ((Conf) getConfiguration ()).setDBDictionary (dict);
    }

    protected StoreManager newStoreManager () {
        return new JDBCStoreManager ();
    }

    /**
     * A new persistence manager, configured as the factory configures one.
     */
    public KodoPersistenceManager newPM () {
        PersistenceManagerImpl pm = getConfiguration ()
            .newPersistenceManagerImplInstance ();
        pm.initialize (this, newStoreManager (), getConnectionUserName (),
            getConnectionPassword (), false, getConfiguration ()
            .getConnectionRetainModeConstant ());
        configurePersistenceManager (pm);
        return pm;
    }

    private static class Conf
        extends JDBCConfigurationImpl {

        public Conf () {
            queryCompilationCache = Collections.synchronizedMap
                (new HashMap ());
        }
    }
}
