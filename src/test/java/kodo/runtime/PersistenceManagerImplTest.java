package kodo.runtime;

import com.belridex.license.LicenseException;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUserException;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.event.AbstractInstanceLifecycleListener;
import kodo.event.InstanceLifecycleEvent;
import kodo.event.TransactionEvent;
import kodo.event.TransactionListener;
import kodo.util.ClassResolver;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Persistence managers over an in-memory store, built directly (behind the
 * licence check of the factory).
 */
public class PersistenceManagerImplTest {

    private static final JDOConfiguration CONF = new JDOConfigurationImpl ();
    private static final PersistenceManagerFactoryImpl FACTORY =
        new PersistenceManagerFactoryImpl (CONF) {
            protected StoreManager newStoreManager () {
                return new MemoryStoreManager ();
            }
        };

    @Before
    public void setUp () {
        MemoryStoreManager.ROWS.clear ();
    }

    private static PersistenceManagerImpl newPM () {
        PersistenceManagerImpl pm = new PersistenceManagerImpl ();
        pm.initialize (FACTORY, new MemoryStoreManager (), null, null, false,
            0);
        return pm;
    }

    /**
     * Persist an item and a related one, returning the item's oid.
     */
    private static Object persist () {
        PersistenceManagerImpl pm = newPM ();
        pm.begin ();
        Item item = new Item ("a", 1);
        item.setOther (new Item ("b", 2));
        pm.makePersistent (item);
        pm.commit ();
        assertTrue (JDOHelper.isPersistent (item.getOther ()));
        Object oid = JDOHelper.getObjectId (item);
        pm.close ();
        return oid;
    }

    @Test
    public void testPersistFindChangeDelete () {
        Object oid = persist ();
        assertNotNull (oid);

        PersistenceManagerImpl pm = newPM ();
        Item item = (Item) pm.getObjectById (oid, true);
        assertEquals ("a", item.getName ());
        assertEquals ("b", item.getOther ().getName ());
        pm.begin ();
        item.setQty (5);
        assertTrue (JDOHelper.isDirty (item));
        pm.commit ();
        pm.begin ();
        item.getTags ().add ("t");
        assertTrue (JDOHelper.isDirty (item));
        pm.commit ();
        pm.close ();

        pm = newPM ();
        item = (Item) pm.getObjectById (oid, true);
        assertEquals (5, item.getQty ());
        assertEquals ("[t]", item.getTags ().toString ());
        pm.begin ();
        pm.deletePersistent (item);
        assertTrue (JDOHelper.isDeleted (item));
        pm.commit ();
        assertFalse (JDOHelper.isPersistent (item));
        try {
            newPM ().getObjectById (oid, true);
            fail ();
        } catch (JDOObjectNotFoundException onfe) {
        }
    }

    /**
     * A new instance flushed, deleted and flushed again leaves no row on
     * commit and becomes transient on rollback.
     */
    @Test
    public void testFlushedNewInstanceDeleted () {
        for (int i = 0; i < 2; i++) {
            PersistenceManagerImpl pm = newPM ();
            pm.begin ();
            Item item = new Item ("a", 1);
            pm.makePersistent (item);
            pm.flush ();
            pm.deletePersistent (item);
            pm.flush ();
            if (i == 0)
                pm.commit ();
            else
                pm.rollback ();
            assertFalse (JDOHelper.isPersistent (item));
            assertTrue (MemoryStoreManager.ROWS.isEmpty ());
        }
    }

    @Test
    public void testDatastoreRollbackRestoresValues () {
        Object oid = persist ();
        PersistenceManagerImpl pm = newPM ();
        pm.setOptimistic (false);
        pm.begin ();
        Item item = (Item) pm.getObjectById (oid, true);
        assertTrue (JDOHelper.isTransactional (item));
        item.setName ("x");
        pm.rollback ();
        assertEquals ("a", item.getName ());
        assertFalse (JDOHelper.isDirty (item));
    }

    @Test
    public void testOptimisticConflict () {
        Object oid = persist ();
        PersistenceManagerImpl pm1 = newPM ();
        PersistenceManagerImpl pm2 = newPM ();
        pm1.begin ();
        pm2.begin ();
        ((Item) pm1.getObjectById (oid, true)).setQty (7);
        ((Item) pm2.getObjectById (oid, true)).setQty (8);
        pm1.commit ();
        try {
            pm2.commit ();
            fail ();
        } catch (JDOOptimisticVerificationException ove) {
        }
        assertFalse (pm2.isActive ());
    }

    /**
     * Without a key the factory refuses to freeze on every call.
     */
    @Test
    public void testFreezeRefusedAgain () {
        PersistenceManagerFactoryImpl pmf = new PersistenceManagerFactoryImpl
            (new JDOConfigurationImpl ()) {
            protected StoreManager newStoreManager () {
                return null;
            }
        };
        for (int i = 0; i < 2; i++) {
            try {
                pmf.freeze ();
                fail ();
            } catch (LicenseException le) {
            }
        }
    }

    @Test
    public void testUserErrors () {
        PersistenceManagerImpl pm = newPM ();
        try {
            pm.makePersistent (new Item ());
            fail ();
        } catch (JDOUserException ue) {
        }
        pm.begin ();
        try {
            pm.makePersistent ("not persistent");
            fail ();
        } catch (JDOUserException ue) {
        }
    }

    @Test
    public void testSavepoints () {
        PersistenceManagerImpl pm = newPM ();
        pm.begin ();
        Item item = new Item ("a", 1);
        pm.makePersistent (item);
        pm.setSavepoint ("sp1");
        item.setQty (2);
        Item later = new Item ("later", 0);
        pm.makePersistent (later);
        pm.setSavepoint ("sp2");
        pm.rollbackToSavepoint ("sp1");
        assertEquals (1, item.getQty ());
        assertFalse (JDOHelper.isPersistent (later));
        try {
            pm.rollbackToSavepoint ("sp2");
            fail ();
        } catch (JDOUserException ue) {
        }
        pm.commit ();
        assertEquals (1, ((Item) newPM ().getObjectById (JDOHelper.
            getObjectId (item), true)).getQty ());
    }

    @Test
    public void testDetachAttach () {
        Object oid = persist ();
        PersistenceManagerImpl pm = newPM ();
        Item detached = (Item) pm.detachCopy (pm.getObjectById (oid, true));
        assertFalse (JDOHelper.isPersistent (detached));
        assertEquals ("a", detached.getName ());
        detached.setName ("changed");

        pm.begin ();
        Item attached = (Item) pm.attach (detached);
        assertNotSame (detached, attached);
        assertEquals ("changed", attached.getName ());
        pm.commit ();
        assertEquals ("changed", ((Item) newPM ().getObjectById (oid, true)).
            getName ());

        // the detached copy is now older than the stored instance
        PersistenceManagerImpl pm2 = newPM ();
        pm2.begin ();
        try {
            pm2.attach (detached);
            fail ();
        } catch (JDOOptimisticVerificationException ove) {
        }
    }

    @Test
    public void testListeners () {
        final List events = new ArrayList ();
        PersistenceManagerImpl pm = newPM ();
        pm.registerListener (new TransactionListener () {
            public void afterBegin (TransactionEvent ev) {
                events.add ("begin");
            }

            public void beforeFlush (TransactionEvent ev) {
                events.add ("flush");
            }

            public void afterFlush (TransactionEvent ev) {
            }

            public void beforeCommit (TransactionEvent ev) {
                events.add ("commit");
            }

            public void afterCommit (TransactionEvent ev) {
                events.add ("committed:" + ev.getAddedClasses ().size ());
            }

            public void afterRollback (TransactionEvent ev) {
            }

            public void afterStateTransitions (TransactionEvent ev) {
                events.add ("done");
            }
        });
        pm.addInstanceLifecycleListener (new AbstractInstanceLifecycleListener
            () {
            protected void eventOccurred (InstanceLifecycleEvent ev,
                boolean pre) {
                events.add (ev.getEventType () + ((pre) ? "-" : "+"));
            }
        }, new Class[]{ Item.class });

        pm.begin ();
        pm.makePersistent (new Item ("a", 1));
        pm.commit ();
        assertEquals ("[begin, 0+, commit, flush, 2-, 2+, committed:1, done]",
            events.toString ());
    }

    /**
     * The manager loads classes through the configuration's class resolver,
     * as the workbench sets one for its mounted classes.
     */
    @Test
    public void testClassLoaderFromResolver () {
        final ClassLoader loader = new URLClassLoader (new URL[0]);
        JDOConfiguration conf = new JDOConfigurationImpl ();
        conf.setClassResolver (new ClassResolver () {
            public ClassLoader getClassLoader (Class context, ClassLoader env) {
                return loader;
            }
        });
        PersistenceManagerImpl pm = new PersistenceManagerImpl ();
        pm.initialize (new PersistenceManagerFactoryImpl (conf) {
            protected StoreManager newStoreManager () {
                return null;
            }
        }, new MemoryStoreManager (), null, null, false, 0);
        assertSame (loader, pm.getClassLoader ());
    }
}
