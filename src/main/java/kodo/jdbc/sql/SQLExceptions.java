package kodo.jdbc.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kodo.util.DataStoreException;

/**
 * <p>Turns SQL exceptions into datastore exceptions.</p>
 *
 * @nojavadoc
 */
public class SQLExceptions {

    /**
     * A datastore exception for the given SQL exception, nesting it and
     * the exceptions chained to it.
     */
    public static DataStoreException getDataStore(SQLException se,
        DBDictionary dict) {
        List nested = new ArrayList();
        // Each exception joins the list once; a chain that loops back on itself ends at the first
        // repeat instead of running forever.
        for (SQLException next = se; next != null && !nested.contains(next);
            next = next.getNextException())
            nested.add(next);
        // The message comes from the first exception only, followed by its state and the platform,
        // as in "msg {SQLState: X} [Sybase]".
        String msg = se.getMessage();
        if (se.getSQLState() != null)
            msg = msg + " {SQLState: " + se.getSQLState() + "}";
        if (dict != null)
            msg = msg + " [" + dict.platform + "]";
        return new DataStoreException(msg, (Throwable[]) nested.toArray
            (new Throwable[nested.size()]));
    }
}
