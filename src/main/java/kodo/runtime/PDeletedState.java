package kodo.runtime;

/**
 * State of persistent instances deleted in the current transaction.
 *
 * @nojavadoc
 */
class PDeletedState
    extends JDOState {

    /**
     * A deleted instance cannot leave the transaction before the transaction ends.
     */
    JDOState makeNontransactional (StateManagerImpl context) {
        return error ("dirty", context);
    }

    /**
     * Both reading and writing a deleted instance are errors.
     */
    JDOState beforeRead (StateManagerImpl context, int field) {
        return error ("deleted", context);
    }

    JDOState beforeWrite (StateManagerImpl context, int field,
        boolean mutate) {
        return error ("deleted", context);
    }

    JDOState flush (StateManagerImpl context) {
        return PDELETEDFLUSHED;
    }

    /**
     * A committed delete leaves the instance transient.
     */
    JDOState commit (StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState rollback (StateManagerImpl context) {
        // Put back the field values saved before the deletion, then end as rolled back.
        context.restoreFields ();
        return endTransaction (context, false);
    }

    public boolean isPersistent () {
        return true;
    }

    public boolean isDeleted () {
        return true;
    }

    public boolean isDirty () {
        return true;
    }
}
