package kodo.runtime;

/**
 * State of instances made persistent and deleted in the current transaction,
 * never flushed, or with both the insert and the delete flushed.
 *
 * @nojavadoc
 */
class PNewDeletedState
    extends PDeletedState {

    /**
     * Nothing to flush: either nothing reached the store, or both the insert and the delete have.
     */
    JDOState flush (StateManagerImpl context) {
        return this;
    }

    /**
     * Rollback leaves the instance transient, as it was before it was made persistent.
     */
    JDOState rollback (StateManagerImpl context) {
        return TRANSIENT;
    }

    public boolean isNew () {
        return true;
    }
}
