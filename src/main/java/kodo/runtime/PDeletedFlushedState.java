package kodo.runtime;

/**
 * State of deleted instances whose deletion was flushed.
 *
 * @nojavadoc
 */
class PDeletedFlushedState
    extends PDeletedState {

    /**
     * Flushing again changes nothing, since the delete is already flushed.
     */
    JDOState flush (StateManagerImpl context) {
        return this;
    }
}
