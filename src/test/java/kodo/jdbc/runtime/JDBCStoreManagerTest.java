package kodo.jdbc.runtime;

import com.belridex.license.LicenseException;

import java.util.Arrays;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.runtime.Item;
import kodo.runtime.KodoPersistenceManager;
import kodo.test.DirectFactory;
import kodo.test.KodoTestCase;

/**
 * Instances kept in HSQLDB through the store manager, behind the licence
 * check: the persistence managers are built directly over it.
 */
public class JDBCStoreManagerTest
    extends KodoTestCase {

    /**
     * Every getPM call goes to newPM, so each manager in a test has its own transaction.
     */
    private final DirectFactory _pmf = new DirectFactory(getProperties(null));

    public KodoPersistenceManager getPM() {
        return _pmf.newPM();
    }

    public JDOConfiguration getConfiguration() {
        return _pmf.getConfiguration();
    }

    /**
     * Stores a new item with a related item and tags x and y, commits, and returns its id so a
     * test can reload it in another manager.
     */
    private Object persist(String name, String other) {
        PersistenceManager pm = getPM();
        pm.currentTransaction().begin();
        Item item = new Item(name, 1);
        item.setOther(new Item(other, 2));
        item.getTags().addAll(Arrays.asList(new String[]{ "x", "y" }));
        pm.makePersistent(item);
        pm.currentTransaction().commit();
        return pm.getObjectId(item);
    }

    /**
     * A persistence manager's own user name reaches the driver.
     */
    public void testConnectionUser()
        throws Exception {
        javax.sql.DataSource ds = ((JDBCConfiguration) getConfiguration())
            .getDataSource(null);
        // The user name is given per call; an unknown user must be refused by the database rather
        // than replaced by the configured one.
        ds.getConnection("sa", "").close();
        try {
            ds.getConnection("nobody", "x").close();
            fail("unknown user");
        } catch (java.sql.SQLException se) {
        }
    }

    /**
     * Retain mode persistence-manager keeps the connection after commit.
     */
    public void testRetainConnection()
        throws Exception {
        // In this mode the manager keeps its connection after commit; closing the handle it gives
        // out leaves the connection open.
        getConfiguration().setConnectionRetainMode("persistence-manager");
        kodo.runtime.KodoPersistenceManagerSPI pm =
            (kodo.runtime.KodoPersistenceManagerSPI) getPM();
        pm.currentTransaction().begin();
        pm.currentTransaction().commit();
        java.sql.Connection conn = ((JDBCStoreManager) pm.getStoreManager
            (true)).getJDBCConnection();
        conn.close();
        assertFalse(conn.isClosed());
        pm.close();
    }

    public void testPersistFindChangeDelete() {
        Object oid = persist("a", "b");

        PersistenceManager pm = getPM();
        Item item = (Item) pm.getObjectById(oid);
        assertEquals("a", item.getName());
        assertEquals("b", item.getOther().getName());
        assertEquals(Arrays.asList(new String[]{ "x", "y" }), item.getTags());

        // Pessimistic mode; the item was loaded outside any transaction and changed after begin,
        // and both it and its related item must be written.
        pm.currentTransaction().setOptimistic(false);
        pm.currentTransaction().begin();
        item.setQty(5);
        item.getOther().setName("c");
        pm.currentTransaction().commit();

        // A new manager reads the stored values, not the writer's instances.
        pm = getPM();
        item = (Item) pm.getObjectById(oid);
        assertEquals(5, item.getQty());
        assertEquals("c", item.getOther().getName());
        pm.currentTransaction().begin();
        pm.deletePersistent(item);
        pm.currentTransaction().commit();

        // After the delete the id no longer resolves, even in a new manager.
        try {
            getPM().getObjectById(oid);
            fail();
        } catch (JDOObjectNotFoundException onfe) {
        }
    }

    /**
     * Through the JDO helper with the real factory class, creation must fail on the licence, which
     * arrives as the cause of the first nested exception.
     */
    public void testFactoryChecksLicence() {
        Properties props = getProperties(new String[]{
            "javax.jdo.PersistenceManagerFactoryClass",
            JDBCPersistenceManagerFactory.class.getName() });
        try {
            JDOHelper.getPersistenceManagerFactory(props);
            fail();
        } catch (JDOException je) {
            assertTrue(je.getNestedExceptions()[0].getCause()
                instanceof LicenseException);
        }
    }

    /**
     * Both managers read the same item; the first commit wins and the second fails verification,
     * so qty stays 3.
     */
    public void testOptimisticConflict() {
        Object oid = persist("d", "e");
        PersistenceManager pm1 = getPM();
        PersistenceManager pm2 = getPM();
        pm1.currentTransaction().begin();
        pm2.currentTransaction().begin();
        ((Item) pm1.getObjectById(oid)).setQty(3);
        ((Item) pm2.getObjectById(oid)).setQty(4);
        pm1.currentTransaction().commit();
        try {
            pm2.currentTransaction().commit();
            fail();
        } catch (JDOOptimisticVerificationException ove) {
        }
        assertEquals(3, ((Item) getPM().getObjectById(oid)).getQty());
    }
}
