package kodo.jdbc.migration.kodo2.util;

/**
 * Fatal error while reading an old configuration.
 */
public class FatalException
    extends kodo.util.FatalException {

    public FatalException (String msg, Throwable nested) {
        // Keeps the nested cause so the original failure stays reachable.
        super (msg, nested);
    }
}
