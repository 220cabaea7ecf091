package kodo.jdbc.runtime;

import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.StoreManager;

/**
 * Persistence manager factory over a relational database. Its persistence
 * managers use a {@link JDBCStoreManager}.
 *
 * @nojavadoc
 */
public class JDBCPersistenceManagerFactory
    extends PersistenceManagerFactoryImpl {

    /**
     * The factory for the given properties, as called by
     * {@link javax.jdo.JDOHelper}; factories of equal settings are shared.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Map props) {
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        // Properties is a Hashtable, so a null key or value in the map makes putAll throw
        // NullPointerException.
        Properties p = new Properties();
        p.putAll(props);
        conf.fromProperties(p);
        // The pool is searched by the properties as the configuration writes them back, not as
        // they were given. Settings written in different ways but equal after parsing share one
        // factory.
        PersistenceManagerFactoryImpl pmf = getPooledFactory
            (conf.toProperties(false));
        if (pmf != null)
            return pmf;
        JDBCPersistenceManagerFactory factory =
            new JDBCPersistenceManagerFactory(conf);
        // Pooled so that later calls with equal settings get this same factory.
        factory.pool();
        return factory;
    }

    public JDBCPersistenceManagerFactory(JDBCConfiguration conf) {
        super(conf);
    }

    protected StoreManager newStoreManager() {
        return new JDBCStoreManager();
    }
}
