package kodo.event;

import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.ObjectNotFoundException;

import serp.util.Localizer;

/**
 * Throws an exception for an orphaned key.
 */
public class ExceptionOrphanedKeyAction
    implements OrphanedKeyAction
{
    private static final Localizer _loc = Localizer.forPackage
        (ExceptionOrphanedKeyAction.class);

    /**
     * Always throws, so an orphaned key never yields a field value; the exception carries the oid.
     */
    public Object orphan(Object oid, KodoStateManager sm, FieldMetaData fmd) {
        throw new ObjectNotFoundException(_loc.get("orphaned-key", oid, fmd),
            oid);
    }
}
