package com.belridex.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A command sent by a client and executed on the server. The client
 * writes the command, the server reads and executes it, then writes the
 * response that the client reads back.
 */
public abstract class Command
    implements Serializable {

    /**
     * CommandIO writes this right after the code, and the server restores it before read, so
     * execute can see which client sent the command.
     */
    private Object _clientId = null;

    /**
     * The code that identifies the command type to the server.
     */
    public abstract byte getCode ();

    /**
     * Execute on the server in the given context.
     */
    public abstract void execute (Object context)
        throws Exception;

    /**
     * The id of the client the command comes from.
     */
    public Object getClientId () {
        return _clientId;
    }

    /**
     * Set it before the command is sent; a null id is written and read back as null.
     */
    public void setClientId (Object clientId) {
        _clientId = clientId;
    }

    /**
     * Read the command's arguments on the server.
     */
    protected abstract void read (ObjectInput in)
        throws Exception;

    /**
     * Write the command's arguments on the client.
     */
    protected abstract void write (ObjectOutput out)
        throws Exception;

    /**
     * Read the result on the client.
     */
    protected void readResponse (ObjectInput in)
        throws Exception {
    }

    /**
     * Write the result on the server.
     */
    protected void writeResponse (ObjectOutput out)
        throws Exception {
    }
}
