package kodo.runtime;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;

import kodo.conf.JDOConfiguration;
import kodo.event.InstanceLifecycleListener;

/**
 * The persistence manager factory with this product's extensions. The
 * JDO 2 members this product does not support throw
 * {@link JDOUnsupportedOptionException}.
 */
public interface KodoPersistenceManagerFactory
    extends PersistenceManagerFactory {

    /**
     * The configuration of this factory.
     */
    public JDOConfiguration getConfiguration ();

    /**
     * Register a lifecycle listener with every persistence manager made
     * after this call.
     */
    public void addInstanceLifecycleListener (InstanceLifecycleListener
        listener, Class[] classes);

    /**
     * Stop registering the given listener with persistence managers made after this call.
     */
    public void removeInstanceLifecycleListener (InstanceLifecycleListener
        listener);

    /**
     * Unsupported options throw. Getters of options that are always off return null or false
     * instead, so callers can read them without catching.
     */
    default boolean isClosed () {
        throw new JDOUnsupportedOptionException ("isClosed");
    }

    default void setMapping (String mapping) {
        throw new JDOUnsupportedOptionException ("Mapping");
    }

    default String getMapping () {
        return null;
    }

    default boolean getDetachAllOnCommit () {
        return false;
    }

    default void setDetachAllOnCommit (boolean detach) {
        throw new JDOUnsupportedOptionException ("DetachAllOnCommit");
    }

    default DataStoreCache getDataStoreCache () {
        throw new JDOUnsupportedOptionException ("DataStoreCache");
    }

    /**
     * The JDO 2 listener type is distinct from this product's own listener type. Only the
     * product's type is supported, so these overloads throw.
     */
    default void addInstanceLifecycleListener
        (javax.jdo.listener.InstanceLifecycleListener listener,
        Class[] classes) {
        throw new JDOUnsupportedOptionException ("InstanceLifecycleListener");
    }

    default void removeInstanceLifecycleListener
        (javax.jdo.listener.InstanceLifecycleListener listener) {
        throw new JDOUnsupportedOptionException ("InstanceLifecycleListener");
    }
}
