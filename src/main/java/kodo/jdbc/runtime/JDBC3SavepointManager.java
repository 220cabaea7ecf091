package kodo.jdbc.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Collection;

import kodo.jdbc.sql.SQLExceptions;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoSavepoint;
import kodo.runtime.SavepointManager;

/**
 * Savepoint manager that flushes before each savepoint and sets a JDBC
 * savepoint on the transaction's connection, so that rolling back to it
 * also undoes the rows written since.
 *
 * @nojavadoc
 */
public class JDBC3SavepointManager
    implements SavepointManager {

    /**
     * Always true: a JDBC savepoint also undoes rows that were flushed after it.
     */
    public boolean supportsIncrementalFlush() {
        return true;
    }

    public KodoSavepoint newSavepoint(String id, KodoPersistenceManager pm) {
        return new JDBCSavepoint(pm, id);
    }

    private static class JDBCSavepoint
        extends KodoSavepoint {

        private final JDBCStoreManager _store;
        private Savepoint _savepoint = null;

        public JDBCSavepoint(KodoPersistenceManager pm, String name) {
            super(pm, name);
            _store = (JDBCStoreManager) pm.getStoreManager(true);
        }

        public void save(Collection states) {
            super.save(states);
            Connection conn = _store.getJDBCConnection();
            try {
                // The savepoint is set only after the superclass save has finished.
                _savepoint = conn.setSavepoint(getName());
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, _store.getConfiguration().
                    getDBDictionaryInstance());
            }
        }

        public Collection rollback(Collection previous) {
            Connection conn = _store.getJDBCConnection();
            try {
                // The database is rolled back first. If that throws, super.rollback never runs and
                // the in-memory state is left as it was.
                conn.rollback(_savepoint);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se, _store.getConfiguration().
                    getDBDictionaryInstance());
            }
            return super.rollback(previous);
        }
    }
}
