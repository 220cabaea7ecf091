package kodo.runtime;

/**
 * Base class of lock managers, holding their persistence manager.
 */
public abstract class AbstractLockManager
    implements LockManager {

    /**
     * Null until setPersistenceManager is called.
     */
    private KodoPersistenceManager _pm = null;

    public void setPersistenceManager (KodoPersistenceManager pm) {
        _pm = pm;
    }

    public KodoPersistenceManager getPersistenceManager () {
        return _pm;
    }
}
