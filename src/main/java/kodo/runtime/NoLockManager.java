package kodo.runtime;

/**
 * Lock manager that takes no locks.
 */
public class NoLockManager
    extends AbstractLockManager {

    /**
     * Takes no locks, so every instance reports LOCK_NONE whatever level was asked for.
     */
    public void lock (KodoStateManager sm, int level, long timeout) {
    }

    public void release (KodoStateManager sm) {
    }

    public int getLockLevel (KodoStateManager sm) {
        return LOCK_NONE;
    }

    public void endTransaction () {
    }
}
