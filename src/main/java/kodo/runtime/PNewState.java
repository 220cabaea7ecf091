package kodo.runtime;

/**
 * State of instances made persistent in the current transaction.
 *
 * @nojavadoc
 */
class PNewState
    extends JDOState {

    void initialize (StateManagerImpl context) {
        // Every field counts as loaded and dirty, so the whole instance is written.
        context.setLoaded (true);
        context.setDirty (true);
        context.proxyFields (false);
    }

    JDOState deletePersistent (StateManagerImpl context) {
        // A flushed insert must be undone in the store, so it takes the flushed-deleted state.
        return (context.isFlushed ()) ? PNEWFLUSHEDDELETED : PNEWDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context) {
        return error ("dirty", context);
    }

    JDOState commit (StateManagerImpl context) {
        return endTransaction (context, true);
    }

    JDOState rollback (StateManagerImpl context) {
        // Rollback restores the field values and makes the instance transient again.
        context.restoreFields ();
        return TRANSIENT;
    }

    public boolean isPersistent () {
        return true;
    }

    public boolean isNew () {
        return true;
    }

    public boolean isDirty () {
        return true;
    }
}
