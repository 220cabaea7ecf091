package kodo.runtime;

/**
 * State of instances no longer managed.
 *
 * @nojavadoc
 */
class TransientState
    extends JDOState {

    void initialize (StateManagerImpl context) {
        // Entering this state ends management, so the state manager lets go of the instance.
        context.release ();
    }

    public boolean isTransactional () {
        return false;
    }
}
