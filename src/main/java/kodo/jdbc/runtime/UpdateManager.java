package kodo.jdbc.runtime;

import java.util.Collection;

/**
 * Writes the changes of state managers to the database.
 *
 * @nojavadoc
 */
public interface UpdateManager {

    /**
     * Write the changes of the given state managers through the store's
     * connection, returning the exceptions met, or null.
     */
    public Collection flush(Collection states, JDBCStoreManager store);
}
