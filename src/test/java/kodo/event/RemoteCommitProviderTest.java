package kodo.event;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kodo.conf.JDOConfigurationImpl;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Delivery of remote commit events by the providers, in one JVM and over
 * TCP on loopback. The providers are built directly; each hands what it
 * receives to an event manager that records it.
 */
public class RemoteCommitProviderTest {

    private static class Recorder
        extends RemoteCommitEventManager {

        final List events = new ArrayList();

        Recorder() {
            super(new JDOConfigurationImpl());
        }

        /**
         * The method is synchronized and calls notifyAll, so await wakes as soon as an event
         * arrives from another thread.
         */
        public synchronized void fireEvent(Object event) {
            events.add(event);
            notifyAll();
        }

        synchronized Object await()
            throws InterruptedException {
            // It waits about 5 seconds at most, checking every 100 ms, and answers null if nothing
            // arrived.
            long end = System.currentTimeMillis() + 5000;
            while (events.isEmpty() && System.currentTimeMillis() < end)
                wait(100);
            return events.isEmpty() ? null : events.get(0);
        }
    }

    private static RemoteCommitEvent event() {
        // The only id given is the single 7 that the TCP test expects back as updated.
        return new RemoteCommitEvent(null, Arrays.asList(new Object[]{
            new Long(7) }), null, null, null, null, 0);
    }

    @Test
    public void testSingleJVM() {
        SingleJVMRemoteCommitProvider a = new SingleJVMRemoteCommitProvider();
        SingleJVMRemoteCommitProvider b = new SingleJVMRemoteCommitProvider();
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        a.setRemoteCommitEventManager(ra);
        b.setRemoteCommitEventManager(rb);

        RemoteCommitEvent ev = event();
        a.broadcast(ev);
        // A broadcast reaches the other provider in this JVM but never the sender.
        assertEquals(Arrays.asList(new Object[]{ ev }), rb.events);
        assertTrue(ra.events.isEmpty());

        // After a closes, b's broadcast must not reach it.
        a.close();
        b.broadcast(ev);
        b.close();
        assertTrue(ra.events.isEmpty());
    }

    @Test
    public void testTCP()
        throws Exception {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        TCPRemoteCommitProvider b = new TCPRemoteCommitProvider();
        b.setPort(0);
        b.setConfiguration(conf);
        b.endConfiguration();
        Recorder rb = new Recorder();
        b.setRemoteCommitEventManager(rb);

        // a lists itself among its peers, which it skips
        ServerSocket free = new ServerSocket(0);
        // The port was free a moment ago, and the socket is closed so that a can bind it.
        int port = free.getLocalPort();
        free.close();
        // The addresses are quoted and separated by semicolons, because a comma would end the
        // property inside the plugin string.
        conf.setRemoteCommitProvider("tcp(Port=" + port + ", Addresses=\""
            + "127.0.0.1:" + b.getPort() + "; 127.0.0.1:" + port + "\")");
        TCPRemoteCommitProvider a = (TCPRemoteCommitProvider)
            conf.newRemoteCommitProviderInstance();
        Recorder ra = new Recorder();
        a.setRemoteCommitEventManager(ra);
        try {
            a.broadcast(event());
            RemoteCommitEvent got = (RemoteCommitEvent) rb.await();
            assertEquals(Arrays.asList(new Object[]{ new Long(7) }),
                new ArrayList(got.getUpdatedObjectIds()));
            assertTrue(got.getAddedObjectIds().isEmpty());
            // This gives any loopback message time to reach a before asserting that a heard
            // nothing of its own broadcast.
            Thread.sleep(200);
            assertTrue(ra.events.isEmpty());
        } finally {
            // Both providers are closed so their ports are not held after the test.
            a.close();
            b.close();
        }
    }
}
