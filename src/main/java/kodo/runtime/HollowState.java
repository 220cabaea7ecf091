package kodo.runtime;

/**
 * State of persistent instances whose fields are not loaded, outside a
 * transaction's use.
 *
 * @nojavadoc
 */
class HollowState
    extends JDOState {

    void initialize (StateManagerImpl context) {
        // Entering this state drops loaded values, so the next access loads them again.
        context.clearFields ();
    }

    JDOState deletePersistent (StateManagerImpl context) {
        return PDELETED;
    }

    JDOState makeTransactional (StateManagerImpl context) {
        return PCLEAN;
    }

    JDOState beforeRead (StateManagerImpl context, int field) {
        return PCLEAN;
    }

    JDOState beforeWrite (StateManagerImpl context, int field,
        boolean mutate) {
        // The current values are saved before the first write, so the state before the change is
        // kept.
        context.saveFields ();
        return PDIRTY;
    }

    public boolean isTransactional () {
        return false;
    }

    public boolean isPersistent () {
        return true;
    }
}
