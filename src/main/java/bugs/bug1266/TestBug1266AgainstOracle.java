package bugs.bug1266;

import com.belridex.jdbc.DelegatingDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import junit.textui.TestRunner;

import kodo.query.KodoQuery;
import kodo.runtime.KodoPersistenceManager;
import kodo.test.KodoTestCase;

/**
 * Tests against Oracle only.
 *
 */
public class TestBug1266AgainstOracle
    extends KodoTestCase
{
    private static String bugDesc =
        "NullPointerException upon commit with jdbc SavepointManager";

    public static void main(String[] args)
    {
        TestRunner.run(TestBug1266AgainstOracle.class);
    }

    /**
     * Return true if any of the following conditions are met:
     * <br />- Not running against Oracle
     * <br />- Connection does not support savepoints
     */
    protected boolean skipTest() {
        if (super.skipTest())
            return true;

        KodoPersistenceManager pm = getPM();

        // Only this platform runs the test; TestBug1266 skips it, so the two never both run the
        // scenario.
        if (getCurrentPlatform() != 16L)
            return true;

        Connection conn = (Connection) pm.getConnection();

        // if connection does not support savepoints, don't bother with the rest
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Unwrap so the savepoint support of the underlying driver is checked, not the
            // wrapper's.
            if (meta instanceof DelegatingDatabaseMetaData)
                meta = ((DelegatingDatabaseMetaData) meta)
                    .getInnermostDelegate();

            return !meta.supportsSavepoints();
        }
        catch (Throwable t) {
            // Any failure reading metadata skips the test instead of failing it.
            t.printStackTrace();
            return true;
        }
    }

    protected void setUp()
        throws Exception
    {
        // Leftover mappers from an earlier run would make the unique query below find more than
        // one.
        cleanDB();
        super.setUp();
    }

    private void cleanDB()
    {
        deleteAll(Bug1266Prop.class);
        deleteAll(Bug1266PMapper.class);
    }

    public Properties getProperties(String[] props)
    {
        Properties properties = super.getProperties(props);
        // Oracle savepoint manager instead of jdbc; scenario and assertions match TestBug1266.
        properties.put("kodo.SavepointManager", "oracle");
        properties.put("kodo.DataCache", "true");
        properties.put("kodo.RemoteCommitProvider", "sjvm");
        return properties;
    }

    public void testRollbackSavepoints()
    {
	cleanDB();
	PersistenceManager pm = null;
	try {
            pm = (PersistenceManager)getPM();
            Transaction tx = pm.currentTransaction();
            tx.begin();

	    Bug1266PMapper mapper = new Bug1266PMapper("test");
	    Bug1266Prop p1 = new Bug1266Prop(1);
	    mapper.addProp("one", p1);

	    pm.makePersistent(mapper);

            ((KodoPersistenceManager)pm).setSavepoint("sp1");

	    // Props two and three come after sp1, so rolling back to sp1 must drop them and keep prop
	    // one.
	    Bug1266Prop p2 = new Bug1266Prop(2);
	    mapper.addProp("two", p2);
	    Bug1266Prop p3 = new Bug1266Prop(3);
	    mapper.addProp("three", p3);

	    ((KodoPersistenceManager)pm).setSavepoint("sp2");
	    ((KodoPersistenceManager)pm).rollbackToSavepoint("sp1");
	    // The NullPointerException described in bugDesc surfaces at this commit.
	    tx.commit();
	    pm.close();

	    pm = (PersistenceManager)getPM();
	    // get unique Bug1266PMapper
	    Query q = pm.newQuery(Bug1266PMapper.class, "");
	    ((KodoQuery)q).setUnique(true);
	    // setUnique makes execute return the single mapper rather than a collection.
	    mapper = (Bug1266PMapper)q.execute();

	    assertNotNull("Could not find Prop one", mapper.getProp("one"));
	    assertNull("Should not have found Prop two", mapper.getProp("two"));
	    assertNull("Should not have found Prop three", mapper.getProp("three"));
	} catch (JDOException e) {
            Throwable[] t = e.getNestedExceptions();
            // Only a NullPointerException as the first nested exception counts as the known bug;
            // anything else is rethrown.
            if (t != null && t.length > 0 && t[0] instanceof NullPointerException)
                bug(1266, e, bugDesc);
            else
                throw e;
        }
    }
}
