package kodo.runtime;

/**
 * Savepoint manager keeping savepoints in memory only.
 */
public class InMemorySavepointManager
    implements SavepointManager {

    public boolean supportsIncrementalFlush () {
        // Always false here: savepoints are kept only in memory.
        return false;
    }

    public KodoSavepoint newSavepoint (String id, KodoPersistenceManager pm) {
        return new KodoSavepoint (pm, id);
    }
}
