package kodo.jdbc.migration.kodo2.util;

/**
 * Internal error while handling an old configuration.
 */
public class FatalInternalException
    extends kodo.util.FatalInternalException {

    public FatalInternalException (String msg, Throwable nested) {
        // Keeps the nested cause so the original failure stays reachable.
        super (msg, nested);
    }
}
