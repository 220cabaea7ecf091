package kodo.jdbc.migration.kodo2.util;

/**
 * Misuse of an old configuration.
 */
public class UserException
    extends kodo.util.UserException {

    public UserException (String msg) {
        // Carries only a message, with no nested cause.
        super (msg);
    }
}
