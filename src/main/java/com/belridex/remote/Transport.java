package com.belridex.remote;

import com.belridex.util.Closeable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A way of carrying commands between a client and a server. The server
 * accepts channels; a client opens one channel per command.
 */
public interface Transport
    extends Closeable {

    /**
     * Return a new server listening for channels.
     */
    public Server getServer ()
        throws Exception;

    /**
     * Open a channel to the server.
     */
    public Channel getChannel ()
        throws Exception;

    /**
     * The listening end of a transport.
     */
    public static interface Server {

        /**
         * Wait for and return the next channel from a client.
         */
        public Channel accept ()
            throws Exception;

        /**
         * For the TCP transport this makes a blocked accept throw, which ServerRunnable takes as
         * the signal to stop.
         */
        public void close ()
            throws Exception;
    }

    /**
     * A two-way connection between a client and the server.
     */
    public static interface Channel {

        public InputStream getInputStream ()
            throws IOException;

        public OutputStream getOutputStream ()
            throws IOException;

        /**
         * Each channel carries one command; CommandIO closes it when done.
         */
        public void close ()
            throws IOException;
    }
}
