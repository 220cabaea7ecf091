package kodo.runtime;

/**
 * State for transactional instances with no changes.
 *
 * @nojavadoc
 */
class TCleanState
    extends JDOState {

    void initialize(StateManagerImpl context) {
        // clear saved field state, mark loaded and clean, and proxy fields
        context.clearSavedFields();
        context.setLoaded(true);
        context.setDirty(false);
        context.proxyFields(true);
    }

    JDOState deletePersistent(StateManagerImpl context) {
        // Deleting is an error because a transient-transactional instance was never persistent.
        return error("transient", context);
    }

    JDOState makeNontransactional(StateManagerImpl context) {
        return TRANSIENT;
    }

    JDOState beforeWrite(StateManagerImpl context, int field,
        boolean mutate) {
        // Any write, optimistic or not and to any field, makes the instance dirty.
        return TDIRTY;
    }

    JDOState beforeOptimisticWrite(StateManagerImpl context, int field,
        boolean mutate) {
        return TDIRTY;
    }
}
