package kodo.runtime;

/**
 * State of persistent transactional instances with no changes.
 *
 * @nojavadoc
 */
class PCleanState
    extends JDOState {

    /**
     * A clean instance starts with no dirty fields.
     */
    void initialize (StateManagerImpl context) {
        context.setDirty (false);
    }

    /**
     * Field values are saved before deleting, so PDeletedState.rollback can restore them.
     */
    JDOState deletePersistent (StateManagerImpl context) {
        context.saveFields ();
        return PDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context) {
        return PNONTRANS;
    }

    JDOState evict (StateManagerImpl context) {
        return HOLLOW;
    }

    /**
     * The first write saves the field values, so a rollback from PDIRTY can restore them.
     */
    JDOState beforeWrite (StateManagerImpl context, int field,
        boolean mutate) {
        context.saveFields ();
        return PDIRTY;
    }

    JDOState commit (StateManagerImpl context) {
        return endTransaction (context, true);
    }

    JDOState rollback (StateManagerImpl context) {
        return endTransaction (context, false);
    }

    public boolean isPersistent () {
        return true;
    }
}
