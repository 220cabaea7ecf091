package kodo.event;

import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Actions for orphaned keys. Implement the {@link #orphan(Object, 
 * KodoStateManager, FieldMetaData)} method to return the value in the 
 * field.
 *
 */
public interface OrphanedKeyAction {
    /**
     * Deal with the given key. Returns the value for the field that holds this
     * key.
     */
    public Object orphan(Object oid, KodoStateManager sm, FieldMetaData fmd);
}
