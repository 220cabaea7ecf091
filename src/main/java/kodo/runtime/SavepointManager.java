package kodo.runtime;

/**
 * Manages the incremental flushing of changes to the data store.
 */
public interface SavepointManager {

    /**
     * Return true if the incremental flushing of changes to the data store is
     * enabled.
     */
    public boolean supportsIncrementalFlush ();

    /**
     * Create and return a new savepoint. Use {@link #supportsIncrementalFlush}
     * to determine support. The given identifier can be used to distinguish
     * between savepoints.
     */
    public KodoSavepoint newSavepoint (String id, KodoPersistenceManager pm);
}
