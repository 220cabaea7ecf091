package kodo.runtime;

import java.io.Serializable;

import kodo.util.Exceptions;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A lifecycle state of a managed instance. Each method returns the state the
 * instance moves to; the defaults keep the state.
 */
public class JDOState
    implements Serializable {

    private static final Localizer _loc = Localizer.forPackage
        (JDOState.class);

    /**
     * One shared instance per state. readResolve lists these same constants, so a new state must
     * be added in both places.
     */
    public static final JDOState TRANSIENT = new TransientState ();
    public static final JDOState TCLEAN = new TCleanState ();
    public static final JDOState TDIRTY = new TDirtyState ();
    public static final JDOState PNEW = new PNewState ();
    public static final JDOState PCLEAN = new PCleanState ();
    public static final JDOState PDIRTY = new PDirtyState ();
    public static final JDOState PDELETED = new PDeletedState ();
    public static final JDOState PNEWDELETED = new PNewDeletedState ();
    public static final JDOState PNEWFLUSHEDDELETED =
        new PNewFlushedDeletedState ();
    public static final JDOState PDELETEDFLUSHED = new PDeletedFlushedState ();
    public static final JDOState HOLLOW = new HollowState ();
    public static final JDOState PNONTRANS = new PNonTransState ();

    /**
     * Called when an instance enters this state.
     */
    void initialize (StateManagerImpl context) {
    }

    /**
     * Every transition returns this by default. Subclasses override only the transitions that
     * change state.
     */
    JDOState persist (StateManagerImpl context) {
        return this;
    }

    JDOState deletePersistent (StateManagerImpl context) {
        return this;
    }

    JDOState makeTransactional (StateManagerImpl context) {
        return this;
    }

    JDOState makeNontransactional (StateManagerImpl context) {
        return this;
    }

    /**
     * The state after eviction (and refresh outside a transaction).
     */
    JDOState evict (StateManagerImpl context) {
        return this;
    }

    /**
     * The state before a field is read in a datastore transaction.
     */
    JDOState beforeRead (StateManagerImpl context, int field) {
        return this;
    }

    JDOState beforeWrite (StateManagerImpl context, int field,
        boolean mutate) {
        return this;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context, int field,
        boolean mutate) {
        // By default an optimistic write behaves like a datastore write.
        return beforeWrite (context, field, mutate);
    }

    /**
     * The state after the instance was flushed.
     */
    JDOState flush (StateManagerImpl context) {
        return this;
    }

    JDOState commit (StateManagerImpl context) {
        return this;
    }

    JDOState rollback (StateManagerImpl context) {
        return this;
    }

    /**
     * Defaults are transactional and not persistent, new, deleted or dirty. Subclasses override
     * them.
     */
    public boolean isTransactional () {
        return true;
    }

    public boolean isPersistent () {
        return false;
    }

    public boolean isNew () {
        return false;
    }

    public boolean isDeleted () {
        return false;
    }

    public boolean isDirty () {
        return false;
    }

    /**
     * The state of a persistent instance at the end of a transaction:
     * keeping its values if configured.
     */
    JDOState endTransaction (StateManagerImpl context, boolean commit) {
        // Retained values give nontransactional persistent; otherwise the instance becomes hollow.
        if (context.retainValues (commit))
            return PNONTRANS;
        return HOLLOW;
    }

    /**
     * Throw the user error of the given message key.
     */
    JDOState error (String key, StateManagerImpl context) {
        // Never returns normally. The return type lets callers write "return error (...)".
        throw new UserException (_loc.get (key, Exceptions.toString
            (context.getPersistenceCapable ())),
            context.getPersistenceCapable ());
    }

    public String toString () {
        String name = getClass ().getName ();
        // Example: "kodo.runtime.HollowState" gives "HollowState". A name with no dot is returned
        // whole.
        return name.substring (name.lastIndexOf ('.') + 1);
    }

    /**
     * States are singletons.
     */
    protected Object readResolve () {
        // A deserialized state is replaced by the shared instance of exactly its class, so states
        // can be compared by identity. A class not in the list deserializes as itself.
        JDOState[] states = { TRANSIENT, TCLEAN, TDIRTY, PNEW, PCLEAN, PDIRTY,
            PDELETED, PNEWDELETED, PNEWFLUSHEDDELETED, PDELETEDFLUSHED, HOLLOW,
            PNONTRANS };
        for (int i = 0; i < states.length; i++)
            if (states[i].getClass () == getClass ())
                return states[i];
        return this;
    }
}
