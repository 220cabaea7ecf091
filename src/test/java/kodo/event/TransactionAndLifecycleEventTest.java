package kodo.event;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOFatalUserException;

import kodo.conf.JDOConfigurationImpl;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Dispatch of transaction and instance lifecycle events to listeners.
 */
public class TransactionAndLifecycleEventTest {

    /**
     * Both tests' listeners share this list, and JUnit makes a new instance per test, so it starts
     * empty.
     */
    private final List _calls = new ArrayList();

    private class TxListener
        implements TransactionListener {

        public void afterBegin(TransactionEvent ev) {
            _calls.add("begin");
        }

        public void beforeFlush(TransactionEvent ev) {
        }

        public void afterFlush(TransactionEvent ev) {
        }

        public void beforeCommit(TransactionEvent ev) {
            throw new IllegalStateException();
        }

        public void afterCommit(TransactionEvent ev) {
            _calls.add("commit");
        }

        public void afterRollback(TransactionEvent ev) {
            // Unlike the failure in beforeCommit, this exception is not swallowed and reaches the
            // caller of fireEvent.
            throw new JDOFatalUserException();
        }

        public void afterStateTransitions(TransactionEvent ev) {
        }
    }

    private static TransactionEvent txEvent(int type) {
        // Only the source "pm" and the type matter to these listeners.
        return new TransactionEvent("pm", type, null, null, null, null);
    }

    @Test
    public void testTransactionEvents() {
        TransactionEventManager mgr = new TransactionEventManager
            (new JDOConfigurationImpl());
        mgr.registerListener(new TxListener());
        mgr.fireEvent(txEvent(TransactionEvent.AFTER_BEGIN));
        // a listener's failure is logged; the others still hear the event
        mgr.fireEvent(txEvent(TransactionEvent.BEFORE_COMMIT));
        mgr.fireEvent(txEvent(TransactionEvent.AFTER_COMMIT));
        assertEquals("[begin, commit]", _calls.toString());
        try {
            mgr.fireEvent(txEvent(TransactionEvent.AFTER_ROLLBACK));
            fail();
        } catch (JDOFatalUserException jfue) {
        }
    }

    @Test
    public void testLifecycleEvents() {
        InstanceLifecycleEventManager mgr = new InstanceLifecycleEventManager();
        // This listener is registered for Number only, so it hears the Integer and Long sources
        // but not the String.
        mgr.addListener(new AbstractInstanceLifecycleListener() {
            protected void eventOccurred(InstanceLifecycleEvent ev,
                boolean pre) {
                _calls.add(ev.getSource() + ":" + ev.getEventType() + ":"
                    + pre);
            }
        }, new Class[]{ Number.class });
        // A null class array means all classes, so this listener hears the String store too.
        mgr.addListener(new StoreLifecycleListener() {
            public void preStore(InstanceLifecycleEvent ev) {
                _calls.add("store");
            }

            public void postStore(InstanceLifecycleEvent ev) {
            }
        }, null);

        mgr.fireEvent(new Integer(1), InstanceLifecycleEvent.STORE, true);
        mgr.fireEvent("s", InstanceLifecycleEvent.STORE, true);
        mgr.fireEvent(new Long(2), InstanceLifecycleEvent.DIRTY_FLUSHED,
            false);
        // Neither listener records CREATE, as the expected list shows.
        mgr.fireEvent(new Long(3), InstanceLifecycleEvent.CREATE, true);
        // Each entry reads source:type:pre, and the types STORE and DIRTY_FLUSHED print as 2 and
        // 6.
        assertEquals("[1:2:true, store, store, 2:6:false]", _calls.toString());
    }
}
