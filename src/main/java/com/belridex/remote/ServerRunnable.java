package com.belridex.remote;

/**
 * Accepts channels from a transport server until it is closed or the
 * thread is interrupted, serving each channel on its own daemon thread.
 */
public class ServerRunnable
    implements Runnable {

    private final Transport.Server _server;
    private final CommandIO _io;

    public ServerRunnable (Transport.Server server, CommandIO io) {
        _server = server;
        _io = io;
    }

    public void run () {
        while (!Thread.currentThread ().isInterrupted ()) {
            final Transport.Channel channel;
            try {
                // When the server is closed, accept throws and the loop ends; any other accept
                // failure ends it too.
                channel = _server.accept ();
            } catch (Exception e) {
                // the server was closed
                return;
            }
            // Each channel gets its own thread, so a slow command does not hold up accept.
            Thread t = new Thread (new Runnable () {
                public void run () {
                    try {
                        _io.serve (channel);
                    } catch (Exception e) {
                        // the client went away; nothing to answer
                    }
                }
            });
            // Daemon threads do not keep the JVM alive once the server stops.
            t.setDaemon (true);
            t.start ();
        }
    }
}
