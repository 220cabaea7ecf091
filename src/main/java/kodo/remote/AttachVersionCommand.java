/*
 * Carries an object id and a detached version to the executing side. There, execute finds the
 * instance's state manager and asks the store manager to attach that version, keeping the returned
 * version as the reply. write and read handle the request fields in the same order, oid then
 * detached version, while writeResponse and readResponse carry only the resulting version.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;

/**
 * Command for {@link StoreManager#attachVersion}.
 *
 */
class AttachVersionCommand extends PersistenceManagerCommand {

    private Object _oid = null;
    private Serializable _detach = null;
    private Object _version = null;

    /**
     * Passes null and command byte 0 to the superclass; all fields stay null until read or the
     * public constructor sets them.
     */
    AttachVersionCommand() {
        super(null, (byte) 0);
    }

    public AttachVersionCommand(Object oid, Serializable detach) {
        this();
        _oid = oid;
        _detach = detach;
    }

    /**
     * The oid of the instance.
     */
    public Object getObjectId() {
        return _oid;
    }

    /**
     * The detached version to attach.
     */
    public Serializable getDetachedVersion() {
        return _detach;
    }

    /**
     * The version of the attached instance.
     */
    public Object getVersion() {
        return _version;
    }

    public void execute(KodoPersistenceManagerSPI pm) throws Exception {
        // Resolves the state manager for _oid within pm before attaching.
        KodoStateManager sm = JDOCommand.getStateManager(pm, null,
            _oid, true);
        // The attached version returned by the store manager is kept for writeResponse.
        _version = pm.getStoreManager(false).attachVersion(sm, _detach);
    }

    /**
     * Must read in the same order that write wrote: oid, then detached version.
     */
    protected void read(ObjectInput in) throws Exception {
        _oid = in.readObject();
        _detach = (Serializable) in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception {
        out.writeObject(_oid);
        out.writeObject(_detach);
    }

    /**
     * The caller side reads back only the attached version.
     */
    protected void readResponse(ObjectInput in) throws Exception {
        _version = in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception {
        out.writeObject(_version);
    }
}
