package com.belridex.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Commands make the round trip to a server over TCP on loopback.
 */
public class CommandIOTest {

    /**
     * Adds its argument to the server's context, a number; negative
     * arguments fail on the server.
     */
    static class AddCommand
        extends Command {

        int arg;
        int result;

        public byte getCode () {
            // The server's newCommand asserts this code, so the two values must stay equal.
            return 7;
        }

        public void execute (Object context) {
            if (arg < 0)
                throw new IllegalArgumentException ("negative " + arg);
            // With the server's context 100, an arg of 20 and a client id of 3, this gives the 123
            // asserted below.
            result = ((Integer) context).intValue () + arg
                + ((Integer) getClientId ()).intValue ();
        }

        protected void read (ObjectInput in)
            throws Exception {
            arg = in.readInt ();
        }

        protected void write (ObjectOutput out)
            throws Exception {
            out.writeInt (arg);
        }

        protected void readResponse (ObjectInput in)
            throws Exception {
            result = in.readInt ();
        }

        protected void writeResponse (ObjectOutput out)
            throws Exception {
            out.writeInt (result);
        }
    }

    @Test
    public void roundTrip ()
        throws Exception {
        final CommandIO io = new CommandIO () {
            protected Command newCommand (byte code) {
                assertEquals (7, code);
                return new AddCommand () {
                    public void execute (Object context) {
                        // The server-side command always sees 100 as its context, whatever context
                        // the server passes.
                        super.execute (new Integer (100));
                    }
                };
            }
        };
        TCPTransport trans = new TCPTransport ();
        trans.setPort (0);
        Transport.Server server = trans.getServer ();
        Thread thread = new Thread (new ServerRunnable (server, io));
        thread.start ();
        try {
            AddCommand cmd = new AddCommand ();
            cmd.arg = 20;
            cmd.setClientId (new Integer (3));
            io.execute (cmd, trans.getChannel ());
            // Only the server-side execute has the context 100, so 123 shows the result came back
            // through readResponse.
            assertEquals (123, cmd.result);

            cmd.arg = -1;
            try {
                // The failure on the server reaches the client as the same exception type with the
                // same message.
                io.execute (cmd, trans.getChannel ());
                fail ();
            } catch (IllegalArgumentException iae) {
                assertEquals ("negative -1", iae.getMessage ());
            }
        } finally {
            server.close ();
            // Closing the server should end the thread. The join is bounded so that a hung thread
            // fails the assertion below instead of blocking the run.
            thread.join (5000);
        }
        assertFalse (thread.isAlive ());
    }
}
