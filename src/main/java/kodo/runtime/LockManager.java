package kodo.runtime;

/**
 * Locks instances for a persistence manager.
 */
public interface LockManager {

    /**
     * Lock levels, where a higher number means a stronger lock. PersistenceManagerImpl.lock only
     * calls the lock manager for levels above LOCK_NONE.
     */
    public static final int LOCK_NONE = 0;
    public static final int LOCK_READ = 10;
    public static final int LOCK_WRITE = 20;

    /**
     * Set the persistence manager this lock manager works for.
     */
    public void setPersistenceManager (KodoPersistenceManager pm);

    /**
     * Lock the instance at the given level, waiting at most
     * <code>timeout</code> milliseconds (-1 for no limit).
     */
    public void lock (KodoStateManager sm, int level, long timeout);

    /**
     * Forget the lock of the instance.
     */
    public void release (KodoStateManager sm);

    /**
     * The lock level held on the instance.
     */
    public int getLockLevel (KodoStateManager sm);

    /**
     * Release all locks at the end of a transaction.
     */
    public void endTransaction ();
}
