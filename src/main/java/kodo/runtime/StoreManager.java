package kodo.runtime;

import com.belridex.rop.ResultObjectProvider;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;

/**
 * Interface between the persistence manager and a data store.
 */
public interface StoreManager {

    /**
     * Version comparison results of {@link #compareVersion}.
     */
    public static final int VERSION_LATER = 1;
    /**
     * Distinct codes 1 to 4, not bit flags, so a result from compareVersion equals exactly one of
     * them.
     */
    public static final int VERSION_EARLIER = 2;
    public static final int VERSION_SAME = 3;
    public static final int VERSION_DIFFERENT = 4;

    /**
     * Set the persistence manager this store works for; called once
     * before any other method.
     */
    public void setPersistenceManager (KodoPersistenceManagerSPI pm);

    /**
     * Begin a data store transaction.
     */
    public void begin ();

    /**
     * Ends the data store transaction opened by begin.
     */
    public void commit ();

    /**
     * Discards what was written to the store since begin.
     */
    public void rollback ();

    /**
     * Whether the instance still exists in the store.
     */
    public boolean exists (KodoStateManager sm, Object context);

    /**
     * Initialize a state manager whose oid is set but whose instance is not
     * yet created: call {@link KodoStateManagerSPI#initialize} with the
     * instance's class and load the fetch configuration's fields. Return
     * false if the object does not exist.
     *
     * @param context store data given to the find, or null
     */
    public boolean initialize (KodoStateManagerSPI sm, JDOState state,
        FetchConfiguration fetch, Object context);

    /**
     * Load the given fields of the instance, taking the given lock level.
     * Return false if the object no longer exists.
     */
    public boolean load (KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, int lockLevel, Object context);

    /**
     * Write the changes of the given state managers, returning the
     * exceptions met, or null or an empty collection on success.
     */
    public Collection flush (Collection sms);

    /**
     * Assign the oid of a new datastore identity instance (through
     * {@link KodoStateManager#setObjectId}), or leave it unset to assign
     * it while flushing.
     */
    public void assignObjectId (KodoStateManager sm);

    /**
     * Return a datastore identity oid of the given value (a number, or the
     * string form of an oid) for the class.
     */
    public Object newDataStoreId (Object val, ClassMetaData meta);

    /**
     * The class of the instance with the given oid, or null if unknown.
     */
    public Class getPersistenceCapableClass (Object oid);

    /**
     * The sequence generator for the class.
     */
    public SequenceGenerator getSequenceGenerator (ClassMetaData meta);

    /**
     * Return the instances of the class (and subclasses if
     * <code>subclasses</code>).
     */
    public ResultObjectProvider executeExtent (ClassMetaData meta,
        boolean subclasses, FetchConfiguration fetch);

    /**
     * Return a query of the given language, or null if this store has no
     * query of its own for it.
     */
    public KodoQuery newQuery (String language);

    /**
     * A new fetch configuration for this store.
     */
    public FetchConfiguration newFetchConfiguration ();

    /**
     * Compare two versions of the instance, returning one of the
     * VERSION constants.
     */
    public int compareVersion (KodoStateManager sm, Object v1, Object v2);

    /**
     * The version of the instance in a form sent with detached instances.
     */
    public Object detachVersion (KodoStateManager sm);

    /**
     * The version to use for the instance given its detached version.
     */
    public Object attachVersion (KodoStateManager sm, Serializable detached);

    /**
     * The connection given to users, or null.
     */
    public Object getClientConnection ();

    /**
     * Free the resources of this store.
     */
    public void close ();
}
