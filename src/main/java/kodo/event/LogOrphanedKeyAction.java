package kodo.event;

import com.belridex.log.Log;

import kodo.conf.JDOConfiguration;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Logs a warning for an orphaned key; the field value is null.
 */
public class LogOrphanedKeyAction
    implements OrphanedKeyAction
{
    private static final Localizer _loc = Localizer.forPackage
        (LogOrphanedKeyAction.class);

    public Object orphan(Object oid, KodoStateManager sm, FieldMetaData fmd) {
        Log log = sm.getPersistenceManager().getConfiguration().
            getLog(JDOConfiguration.LOG_RUNTIME);
        if (log.isWarnEnabled())
            log.warn(_loc.get("orphaned-key", oid, fmd));
        // Null becomes the field value in place of the missing instance; only a warning is logged.
        return null;
    }
}
