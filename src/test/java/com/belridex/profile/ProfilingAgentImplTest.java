package com.belridex.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The agent records events named after the calling code, and exports
 * them.
 */
public class ProfilingAgentImplTest {

    /**
     * JUnit makes a new test instance per method, so stackStyles' changes to this provider do not
     * carry into other tests.
     */
    private final ExecutionContextNameProviderImpl _names =
        new ExecutionContextNameProviderImpl ();
    private final ProfilingEnvironment _env = new ProfilingEnvironment () {
        public ExecutionContextNameProvider getExecutionContextNameProvider () {
            return _names;
        }
    };

    @Test
    public void recordsMethodEventsWithCaller ()
        throws Exception {
        ProfilingAgentImpl agent = new ProfilingAgentImpl ();
        MethodInfoImpl info = new MethodInfoImpl ("Query.execute", "x == 1");
        agent.handleEvent (new MethodEnterEvent (_env, info));
        agent.handleEvent (new MethodExitEvent (_env, info));

        // Events are kept in the order they were handled.
        ProfilingEvent[] events = agent.getEvents ();
        assertEquals (2, events.length);
        assertSame (info, ((MethodExitEvent) events[1]).getMethodInfo ());
        // toString reads "Enter: <method>: <second argument>".
        assertEquals ("Enter: Query.execute: x == 1", events[0].toString ());
        // the frames of the profiling package itself are left out
        assertTrue (events[0].getExecutionContextName (), events[0]
            .getExecutionContextName ().startsWith (getClass ().getName ()
            + ".recordsMethodEventsWithCaller"));

        File file = File.createTempFile ("agent", ".prof");
        file.deleteOnExit ();
        // The file holds three serialized objects in order: the version, the second argument (null
        // here), and the event array.
        ProfilingIO.exportAgent ("1.0", null, agent, file);
        ObjectInputStream in = new ObjectInputStream
            (new FileInputStream (file));
        assertEquals ("1.0", in.readObject ());
        assertNull (in.readObject ());
        assertEquals (2, ((ProfilingEvent[]) in.readObject ()).length);
        in.close ();
    }

    @Test
    public void stackStyles () {
        // Frames of this class are now dropped too, so the name no longer starts with it.
        _names.addRemovalCandidate (getClass ().getName ());
        assertFalse (_names.getExecutionContextName ().startsWith
            (getClass ().getName ()));
        // The default style gives a single line; "full" gives a multi-line stack.
        assertEquals (-1, _names.getExecutionContextName ().indexOf ('\n'));
        _names.setStackStyle ("full");
        assertTrue (_names.getExecutionContextName ().indexOf ('\n') > 0);
        try {
            // A style other than the known ones is rejected.
            _names.setStackStyle ("partial");
            fail ();
        } catch (IllegalArgumentException iae) {
        }
        // An event with no environment has no context name.
        assertNull (new ProfilingEvent (null).getExecutionContextName ());
    }

    @Test (expected = ProfilingExportException.class)
    public void exportToMissingDirectoryFails ()
        throws Exception {
        // A missing directory is reported as ProfilingExportException.
        ProfilingIO.exportAgent ("1.0", null, new ProfilingAgentImpl (),
            new File ("/nonexistent-dir/agent.prof"));
    }
}
