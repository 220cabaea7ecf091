package kodo.event;

import java.util.Collection;
import java.util.EventObject;

/**
 * Event fired to transaction listeners; the source is the persistence
 * manager.
 */
public class TransactionEvent
    extends EventObject
{
    /**
     * The type constants are the values getType returns; each shares its name with one method of
     * TransactionListener.
     */
    public static final int AFTER_BEGIN = 0;
    public static final int BEFORE_FLUSH = 1;
    public static final int AFTER_FLUSH = 2;
    public static final int BEFORE_COMMIT = 3;
    public static final int AFTER_COMMIT = 4;
    public static final int AFTER_ROLLBACK = 5;
    public static final int AFTER_STATE_TRANSITIONS = 6;

    private final int _type;
    /**
     * The collections are stored as given, without copying, and any of them may be null, so
     * readers must check before iterating.
     */
    private final Collection _objs;
    private final Collection _addClasses;
    private final Collection _updateClasses;
    private final Collection _deleteClasses;

    /**
     * @param pm the persistence manager
     * @param type one of the constants of this class
     * @param objs the transactional instances, or null
     * @param addClasses the classes with new instances, or null
     * @param updateClasses the classes with changed instances, or null
     * @param deleteClasses the classes with deleted instances, or null
     */
    public TransactionEvent(Object pm, int type, Collection objs,
        Collection addClasses, Collection updateClasses,
        Collection deleteClasses) {
        // EventObject rejects a null source, so the persistence manager must not be null.
        super(pm);
        _type = type;
        _objs = objs;
        _addClasses = addClasses;
        _updateClasses = updateClasses;
        _deleteClasses = deleteClasses;
    }

    public int getType() {
        return _type;
    }

    public Collection getTransactionalObjects() {
        return _objs;
    }

    public Collection getAddedClasses() {
        return _addClasses;
    }

    public Collection getUpdatedClasses() {
        return _updateClasses;
    }

    public Collection getDeletedClasses() {
        return _deleteClasses;
    }
}
