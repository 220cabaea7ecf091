package kodo.runtime;

/**
 * State of persistent instances changed in the current transaction.
 *
 * @nojavadoc
 */
class PDirtyState
    extends JDOState {

    /**
     * Unlike PCleanState, this transition does not save fields again.
     */
    JDOState deletePersistent (StateManagerImpl context) {
        return PDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context) {
        return error ("dirty", context);
    }

    JDOState commit (StateManagerImpl context) {
        return endTransaction (context, true);
    }

    JDOState rollback (StateManagerImpl context) {
        // Restore the values saved before the first change, then end as rolled back.
        context.restoreFields ();
        return endTransaction (context, false);
    }

    public boolean isPersistent () {
        return true;
    }

    public boolean isDirty () {
        return true;
    }
}
