package kodo.runtime;

import com.belridex.profile.ProfilingAgentProvider;
import com.belridex.profile.ProfilingEnvironment;

import java.util.Collection;

import javax.jdo.PersistenceManager;

import kodo.conf.JDOConfiguration;
import kodo.event.InstanceLifecycleListener;
import kodo.event.TransactionListener;

/**
 * The persistence manager with this product's extensions.
 */
public interface KodoPersistenceManager
    extends PersistenceManager, ProfilingAgentProvider,
    ProfilingEnvironment {

    /**
     * The configuration of the owning factory.
     */
    public JDOConfiguration getConfiguration ();

    /**
     * The class loader used to resolve persistent classes.
     */
    public ClassLoader getClassLoader ();

    /**
     * The state manager of the given instance if it is managed by this
     * persistence manager, else null.
     */
    public KodoStateManager getStateManager (Object pc);

    /**
     * The store manager; the innermost one, without any wrapping store
     * manager, if <code>inner</code>.
     */
    public StoreManager getStoreManager (boolean inner);

    /**
     * The fetch configuration used for loading.
     */
    public FetchConfiguration getFetchConfiguration ();

    /**
     * The instance with the given oid if it is already held by this
     * persistence manager, else null.
     */
    public Object getCachedObjectById (Object oid);

    /**
     * The connection of the store manager.
     */
    public Object getConnection ();

    /**
     * Whether values are kept in instances after an optimistic transaction.
     */
    public boolean getRetainValuesInOptimistic ();

    /**
     * Set whether values are kept in instances after an optimistic transaction.
     */
    public void setRetainValuesInOptimistic (boolean retain);

    /**
     * Whether the transaction tracks only the classes of changed instances.
     */
    public boolean isLargeTransaction ();

    /**
     * Remember the state of all transactional instances under the given
     * name.
     */
    public void setSavepoint (String name);

    /**
     * Return all transactional instances to their state as of the given
     * savepoint.
     */
    public void rollbackToSavepoint (String name);

    /**
     * Attach a detached instance (and what it reaches), returning the
     * managed instance.
     */
    public Object attach (Object pc);

    /**
     * Attach each detached instance in the collection, returning the managed instances in the same
     * order.
     */
    public Collection attachAll (Collection pcs);

    /**
     * Register a listener for transaction events.
     */
    public void registerListener (TransactionListener listener);

    /**
     * Stop sending transaction events to the given listener.
     */
    public void removeListener (TransactionListener listener);

    /**
     * Register a lifecycle listener for instances of the given classes
     * (all classes if null).
     */
    public void addInstanceLifecycleListener (InstanceLifecycleListener
        listener, Class[] classes);

    /**
     * Stop sending lifecycle events to the given listener, whatever classes it was registered for.
     */
    public void removeInstanceLifecycleListener (InstanceLifecycleListener
        listener);
}
