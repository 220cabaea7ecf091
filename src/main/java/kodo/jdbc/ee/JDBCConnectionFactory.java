package kodo.jdbc.ee;

import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.cci.ResultSetInfo;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOVersion;
import kodo.ee.JDOConnectionFactory;
import kodo.ee.JDOConnectionRequestInfo;
import kodo.event.InstanceLifecycleListener;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.runtime.PersistenceManagerImpl;

/**
 * Connection factory for Java EE servers over a relational database: a
 * configuration and a persistence manager factory at once, whose connections
 * are its persistence managers.
 */
public class JDBCConnectionFactory
    extends JDBCConfigurationImpl
    implements JDOConnectionFactory {

    /**
     * The factory is handed this configuration while it is still being built, because field
     * initializers run before the constructor body sets the persistence manager plugin.
     */
    private final JDBCPersistenceManagerFactory _pmf =
        new JDBCPersistenceManagerFactory (this);
    private Reference _reference = null;
    private boolean _closing = false;

    /**
     * The factory for the given properties, as called by
     * {@link javax.jdo.JDOHelper}.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Map props) {
        JDBCConnectionFactory factory = new JDBCConnectionFactory ();
        // fromProperties takes a Properties, so the map is copied first. A null key or value in
        // the map makes putAll throw, since Properties is a Hashtable.
        Properties p = new Properties ();
        p.putAll (props);
        factory.fromProperties (p);
        return factory;
    }

    public JDBCConnectionFactory () {
        String cls = PersistenceManagerConnection.class.getName ();
        // The persistence managers must implement Connection, because both getConnection methods
        // cast them to it. "default" is made an alias of that class too.
        pmPlugin.setAliases (new String[] { "default", cls });
        pmPlugin.setClassName (cls);
    }

    public JDOConfiguration getConfiguration () {
        return this;
    }

    public PersistenceManager getPersistenceManager () {
        return _pmf.getPersistenceManager ();
    }

    public PersistenceManager getPersistenceManager (String user,
        String pass) {
        return _pmf.getPersistenceManager (user, pass);
    }

    public Connection getConnection ()
        throws ResourceException {
        // This cast holds only while the configured persistence manager class implements
        // Connection. Any other class fails here with a ClassCastException.
        return (Connection) getPersistenceManager ();
    }

    /**
     * A persistence manager for the user and password of the given spec if
     * it is a {@link JDOConnectionRequestInfo}, else for the configured ones.
     */
    public Connection getConnection (ConnectionSpec spec)
        throws ResourceException {
        // A null spec, or one of any other type, falls back to the configured user and password.
        if (!(spec instanceof JDOConnectionRequestInfo))
            return getConnection ();
        JDOConnectionRequestInfo info = (JDOConnectionRequestInfo) spec;
        return (Connection) getPersistenceManager (info.getUserName (),
            info.getPassword ());
    }

    public RecordFactory getRecordFactory ()
        throws ResourceException {
        throw new NotSupportedException ("RecordFactory");
    }

    public ResourceAdapterMetaData getMetaData () {
        return new ResourceAdapterMetaData () {
            public String getAdapterVersion () {
                return new JDOVersion ().toString ();
            }

            public String getAdapterVendorName () {
                return "ExampleVendor";
            }

            public String getAdapterName () {
                return getProductName () + " JDBC";
            }

            public String getAdapterShortDescription () {
                return "JDO persistence managers over a relational database";
            }

            public String getSpecVersion () {
                return "1.5";
            }

            public String[] getInteractionSpecsSupported () {
                // No interaction specs are offered, in line with createInteraction always
                // throwing.
                return new String[0];
            }

            public boolean supportsExecuteWithInputAndOutputRecord () {
                return false;
            }

            public boolean supportsExecuteWithInputRecordOnly () {
                return false;
            }

            // False, in line with getLocalTransaction always throwing.
            public boolean supportsLocalTransactionDemarcation () {
                return false;
            }
        };
    }

    public void setReference (Reference reference) {
        _reference = reference;
    }

    public Reference getReference () {
        return _reference;
    }

    public Properties getProperties () {
        return _pmf.getProperties ();
    }

    public void addInstanceLifecycleListener (InstanceLifecycleListener
        listener, Class[] classes) {
        _pmf.addInstanceLifecycleListener (listener, classes);
    }

    public void removeInstanceLifecycleListener (InstanceLifecycleListener
        listener) {
        _pmf.removeInstanceLifecycleListener (listener);
    }

    /**
     * Close the persistence manager factory, which closes this configuration
     * in turn.
     */
    public void close () {
        // Closing the factory closes this configuration, which calls back into this method. The
        // flag sends that inner call to super.close instead of closing the factory again, which
        // would recurse without end.
        if (_closing) {
            super.close ();
            return;
        }
        _closing = true;
        try {
            _pmf.close ();
        } finally {
            // The flag is reset even if the factory's close throws, so a later close starts over.
            _closing = false;
        }
    }

    /**
     * The persistence managers of this factory, which are its connections;
     * they do no record-based interactions.
     */
    public static class PersistenceManagerConnection
        extends PersistenceManagerImpl
        implements Connection {

        public Interaction createInteraction ()
            throws ResourceException {
            throw new NotSupportedException ("Interaction");
        }

        public LocalTransaction getLocalTransaction ()
            throws ResourceException {
            throw new NotSupportedException ("LocalTransaction");
        }

        public ConnectionMetaData getMetaData ()
            throws ResourceException {
            throw new NotSupportedException ("ConnectionMetaData");
        }

        public ResultSetInfo getResultSetInfo ()
            throws ResourceException {
            throw new NotSupportedException ("ResultSetInfo");
        }
    }
}
