package kodo.runtime;

/**
 * Persistence manager operations for stores and the runtime.
 */
public interface KodoPersistenceManagerSPI
    extends KodoPersistenceManager {

    /**
     * Return the state manager of a new embedded instance held in the given
     * field of the owner; <code>obj</code> is the instance to copy, or null
     * for a new empty instance.
     */
    public KodoStateManager makeEmbedded (Object obj, Object oid,
        KodoStateManager owner, int field);

    /**
     * Find the instance with the given oid, initializing it through the
     * store with the given store context (a result row, for example).
     * Returns null if it does not exist.
     */
    public Object find (Object oid, FetchConfiguration fetch, Object context);

    /**
     * The user name this persistence manager was created with, for the store to open connections.
     */
    public String getConnectionUserName ();

    /**
     * The password this persistence manager was created with.
     */
    public String getConnectionPassword ();

    /**
     * The connection retain mode given by the factory.
     */
    public int getConnectionRetainMode ();
}
