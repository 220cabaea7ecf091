package kodo.runtime;

/**
 * State of new instances that were flushed and then deleted.
 *
 * @nojavadoc
 */
class PNewFlushedDeletedState
    extends PNewDeletedState {

    /**
     * This flush issues the delete of the flushed insert, after which the instance is PNEWDELETED.
     */
    JDOState flush (StateManagerImpl context) {
        return PNEWDELETED;
    }
}
