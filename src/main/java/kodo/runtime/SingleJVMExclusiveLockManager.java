package kodo.runtime;

/**
 * Single JVM lock manager taking every lock as an exclusive write lock.
 */
public class SingleJVMExclusiveLockManager
    extends SingleJVMSharedLockManager {

    /**
     * The setting is ignored, so shared locks can never be turned on here.
     */
    public void setUseSharedLocks (boolean useSharedLocks) {
    }
}
