package kodo.jdbc.runtime;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.HSQLDictionary;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowImpl;
import kodo.jdbc.sql.RowManagerImpl;
import kodo.runtime.KodoStateManager;

import org.junit.Test;

/**
 * Rows are written in foreign key order, whatever order they were made in.
 */
public class UpdateManagerImplTest {

    /**
     * The foreign key from CHILD to PARENT is all that orders the writes below.
     */
    private final Table _parent = new Table("PARENT", null);
    private final Table _child = new Table("CHILD", null);
    private final ForeignKey _fk = _child.addForeignKey("CHILD_PARENT");
    private final List _written = new ArrayList();

    /**
     * A proxy whose every method returns null; a call to one returning a primitive would throw
     * NullPointerException.
     */
    private static KodoStateManager newStateManager() {
        return (KodoStateManager) Proxy.newProxyInstance(KodoStateManager.
            class.getClassLoader(), new Class[]{ KodoStateManager.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method,
                    Object[] args) {
                    return null;
                }
            });
    }

    /**
     * Records each row as table name followed by action, in the order the update manager hands
     * them over, without running any SQL.
     */
    private void flush(RowManagerImpl rm) {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        HSQLDictionary dict = new HSQLDictionary();
        dict.batchLimit = 0;
        conf.setDBDictionary(dict);
        UpdateManagerImpl mgr = new UpdateManagerImpl();
        mgr.setConfiguration(conf);
        final JDBCConfiguration jconf = conf;
        JDBCStoreManager store = new JDBCStoreManager() {
            public JDBCConfiguration getConfiguration() {
                return jconf;
            }
        };
        mgr.flush(rm, new PreparedStatementManager(store, dict, null, false) {
            public void flush(RowImpl row) {
                _written.add(row.getTable().getName() + row.getAction());
            }
        }, null);
    }

    @Test
    public void testInsertsAndDeletesFollowForeignKeys() {
        _fk.join(_child.addColumn("PARENT_ID"), _parent.addColumn("ID"));
        _parent.addPrimaryKey().addColumn(_parent.getColumn("ID"));
        KodoStateManager parent = newStateManager();
        KodoStateManager child = newStateManager();

        RowManagerImpl rm = new RowManagerImpl();
        // The child insert is made first, yet it must be written after its parent.
        rm.getRow(_child, Row.ACTION_INSERT, child, true).setForeignKey(_fk,
            parent);
        rm.getRow(_parent, Row.ACTION_INSERT, parent, true);
        flush(rm);

        rm = new RowManagerImpl();
        // Deletes go the other way: the parent delete is made first, yet the child must go first.
        rm.getRow(_parent, Row.ACTION_DELETE, parent, true);
        rm.getRow(_child, Row.ACTION_DELETE, child, true).whereForeignKey
            (_fk, parent);
        flush(rm);

        // The first flush gives the two inserts, parent first; the second gives the two deletes,
        // child first.
        assertEquals("[PARENT1, CHILD1, CHILD2, PARENT2]", _written.toString());
    }
}
