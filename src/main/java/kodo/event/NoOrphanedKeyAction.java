package kodo.event;

import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * No action for orphaned keys: the field value is null.
 *
 */
public class NoOrphanedKeyAction
    implements OrphanedKeyAction {

    /**
     * Ignores the key, state manager and metadata, so the field's value is always null.
     */
    public Object orphan(Object key, KodoStateManager sm, FieldMetaData fmd) {
        return null;
    }
}
