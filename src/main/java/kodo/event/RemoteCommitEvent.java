package kodo.event;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Describes a commit for other persistence manager factories. Payload
 * type 0 carries the ids of changed and deleted instances and the classes
 * of new ones; 1 also the ids of new instances; 2 (large transactions)
 * only the classes of new, changed and deleted instances.
 */
public class RemoteCommitEvent
    implements Serializable
{
    /**
     * Elements must be serializable for the event to be sent by the TCP provider.
     */
    private final Collection _adds;
    private final Collection _updates;
    private final Collection _deletes;
    private final Collection _addClasses;
    private final Collection _updateClasses;
    private final Collection _deleteClasses;
    private final int _payload;

    public RemoteCommitEvent(Collection adds, Collection updates,
        Collection deletes, Collection addClassNames,
        Collection updateClassNames, Collection deleteClassNames,
        int payloadType) {
        _adds = nonNull(adds);
        _updates = nonNull(updates);
        _deletes = nonNull(deletes);
        _addClasses = nonNull(addClassNames);
        _updateClasses = nonNull(updateClassNames);
        _deleteClasses = nonNull(deleteClassNames);
        // Not checked against 0 to 2; stored as given.
        _payload = payloadType;
    }

    /**
     * Null becomes the shared immutable empty list, so getters never return null. Other
     * collections are kept as given, not copied, so later changes by the caller show through.
     */
    private static Collection nonNull(Collection coll) {
        return (coll == null) ? Collections.EMPTY_LIST : coll;
    }

    public int getPayloadType() {
        return _payload;
    }

    public Collection getAddedObjectIds() {
        return _adds;
    }

    public Collection getUpdatedObjectIds() {
        return _updates;
    }

    public Collection getDeletedObjectIds() {
        return _deletes;
    }

    public Collection getAddedClassNames() {
        return _addClasses;
    }

    public Collection getUpdatedClassNames() {
        return _updateClasses;
    }

    public Collection getDeletedClassNames() {
        return _deleteClasses;
    }
}
