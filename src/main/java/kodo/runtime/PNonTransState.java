package kodo.runtime;

/**
 * State of persistent instances holding values outside a transaction's use.
 *
 * @nojavadoc
 */
class PNonTransState
    extends HollowState {

    void initialize (StateManagerImpl context) {
        // A nontransactional instance keeps no dirty marks and no saved values.
        context.setDirty (false);
        context.clearSavedFields ();
    }

    JDOState evict (StateManagerImpl context) {
        return HOLLOW;
    }

    JDOState beforeRead (StateManagerImpl context, int field) {
        // values read outside the datastore transaction may be stale
        context.clearFields ();
        // It becomes PCLEAN, so its fields are read again within the transaction.
        return PCLEAN;
    }
}
