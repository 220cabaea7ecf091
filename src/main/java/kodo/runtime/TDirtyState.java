package kodo.runtime;

/**
 * State of changed transient transactional instances.
 *
 * @nojavadoc
 */
class TDirtyState
    extends JDOState {

    void initialize (StateManagerImpl context) {
        // An instance enters this state only after a field changed, so it is marked dirty at once.
        context.setDirty (true);
    }

    JDOState persist (StateManagerImpl context) {
        return PNEW;
    }

    JDOState deletePersistent (StateManagerImpl context) {
        return error ("transient", context);
    }

    JDOState makeNontransactional (StateManagerImpl context) {
        return error ("dirty", context);
    }

    JDOState commit (StateManagerImpl context) {
        return TCLEAN;
    }

    JDOState rollback (StateManagerImpl context) {
        // Puts back the saved field values before the instance becomes clean again.
        context.restoreFields ();
        return TCLEAN;
    }

    public boolean isDirty () {
        return true;
    }
}
