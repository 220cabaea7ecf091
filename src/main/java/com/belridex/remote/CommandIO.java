package com.belridex.remote;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Carries commands over channels. One channel carries one command: the
 * code, the client id and the arguments go one way, then a success flag
 * with the response, or the exception thrown, comes back.
 */
public abstract class CommandIO {

    /**
     * Return a new, empty command for the given code.
     */
    protected abstract Command newCommand (byte code);

    /**
     * The decorators of the channel streams; none by default.
     */
    protected StreamDecorator[] getStreamDecorators () {
        // An override must give the same decorators in the same order on client and server, or the
        // two streams will not match.
        return new StreamDecorator[0];
    }

    /**
     * Create the object stream to read from.
     */
    protected ObjectInputStream newObjectInputStream (InputStream in)
        throws Exception {
        // Every input stream is created through this hook, so an override changes how both ends'
        // requests and responses are read.
        return new ObjectInputStream (in);
    }

    /**
     * Send the command over the channel and read its response, throwing
     * what the server threw. The channel is closed.
     */
    public void execute (Command cmd, Transport.Channel channel)
        throws Exception {
        try {
            ObjectOutputStream out = openOutput (channel);
            // The server reads in this same order: code, client id, then arguments.
            out.writeByte (cmd.getCode ());
            out.writeObject (cmd.getClientId ());
            cmd.write (out);
            // Flush before reading, since the server answers only after the whole request arrives.
            out.flush ();

            // Opened only after the request is sent, because an ObjectInputStream blocks in its
            // constructor until the peer's stream header arrives.
            ObjectInputStream in = openInput (channel);
            // A false flag means the server sent back the exception it caught; it is rethrown
            // here.
            if (!in.readBoolean ())
                throw (Exception) in.readObject ();
            cmd.readResponse (in);
        } finally {
            // One channel carries one command, so it is closed even on failure.
            channel.close ();
        }
    }

    /**
     * Read one command from the channel, execute it with this instance as
     * context, and write the response. The channel is closed.
     */
    public void serve (Transport.Channel channel)
        throws Exception {
        try {
            ObjectInputStream in = openInput (channel);
            Command cmd = null;
            // Any failure, from reading the request through execution, is caught so it can be sent
            // back to the client.
            Exception err = null;
            try {
                cmd = newCommand (in.readByte ());
                cmd.setClientId (in.readObject ());
                cmd.read (in);
                cmd.execute (this);
            } catch (Exception e) {
                err = e;
            }
            // The output is opened only after the request is read, the reverse of the client, so
            // neither end waits on the other's header.
            ObjectOutputStream out = openOutput (channel);
            out.writeBoolean (err == null);
            // err is null only when execute returned, so cmd is set here.
            if (err == null)
                cmd.writeResponse (out);
            else
                out.writeObject (err);
            out.flush ();
        } finally {
            channel.close ();
        }
    }

    private ObjectOutputStream openOutput (Transport.Channel channel)
        throws Exception {
        OutputStream out = channel.getOutputStream ();
        StreamDecorator[] decs = getStreamDecorators ();
        // Each decorator wraps the previous stream, so the first in the array sits next to the
        // channel.
        for (int i = 0; i < decs.length; i++)
            out = decs[i].decorate (out);
        return new ObjectOutputStream (out);
    }

    private ObjectInputStream openInput (Transport.Channel channel)
        throws Exception {
        InputStream in = channel.getInputStream ();
        StreamDecorator[] decs = getStreamDecorators ();
        for (int i = 0; i < decs.length; i++)
            in = decs[i].decorate (in);
        return newObjectInputStream (in);
    }
}
