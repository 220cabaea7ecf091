package com.belridex.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Transport over TCP sockets. The server listens on the port; clients
 * connect to the host and port.
 */
public class TCPTransport
    implements Transport {

    private String _host = "localhost";
    /**
     * The default port; clients and server must use the same one.
     */
    private int _port = 5637;

    public String getHost () {
        return _host;
    }

    public void setHost (String host) {
        _host = host;
    }

    public int getPort () {
        return _port;
    }

    /**
     * The port; 0 lets the server pick a free one, which it then reports.
     */
    public void setPort (int port) {
        _port = port;
    }

    public Server getServer ()
        throws IOException {
        // Binds at once, so a port in use fails here rather than on accept.
        final ServerSocket socket = new ServerSocket (_port);
        // With port 0 this records the port the system picked, so getPort and later getChannel
        // calls on this instance use it.
        _port = socket.getLocalPort ();
        return new Server () {
            public Channel accept ()
                throws IOException {
                return new SocketChannel (socket.accept ());
            }

            public void close ()
                throws IOException {
                socket.close ();
            }
        };
    }

    public Channel getChannel ()
        throws IOException {
        // Each call opens a new connection, which carries one command.
        return new SocketChannel (new Socket (_host, _port));
    }

    /**
     * Nothing is held here; each server and channel closes its own socket.
     */
    public void close () {
    }

    /**
     * A channel over one socket.
     */
    private static class SocketChannel
        implements Channel {

        private final Socket _socket;

        public SocketChannel (Socket socket) {
            _socket = socket;
        }

        public InputStream getInputStream ()
            throws IOException {
            return _socket.getInputStream ();
        }

        public OutputStream getOutputStream ()
            throws IOException {
            return _socket.getOutputStream ();
        }

        public void close ()
            throws IOException {
            // Closing the socket also closes both of its streams.
            _socket.close ();
        }
    }
}
