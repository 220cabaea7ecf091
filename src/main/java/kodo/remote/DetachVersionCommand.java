/*
 * Asks the executing side to compute the detached form of a chosen version for one instance.
 * execute puts the requested version on the instance's state manager for a moment, has the store
 * manager detach it, and restores the earlier version in a finally block, so the instance keeps
 * its own version even if detaching throws. The request carries the oid and version, and the
 * response carries the detached result.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;

/**
 * Command for {@link StoreManager#detachVersion}.
 *
 */
class DetachVersionCommand extends PersistenceManagerCommand {

    private Object _oid = null;
    private Object _version = null;
    private Object _detach = null;

    /**
     * Passes null and command byte 8 to the superclass; fields stay null until read or the public
     * constructor sets them.
     */
    DetachVersionCommand() {
        super(null, (byte) 8);
    }

    public DetachVersionCommand(Object oid, Object version) {
        this();
        _oid = oid;
        _version = version;
    }

    /**
     * The oid of the instance being detached.
     */
    public Object getObjectId() {
        return _oid;
    }

    /**
     * The version to detach.
     */
    public Object getVersion() {
        return _version;
    }

    /**
     * The detached version.
     */
    public Object getDetachedVersion() {
        return _detach;
    }

    public void execute(KodoPersistenceManagerSPI pm) {
        KodoStateManager sm = JDOCommand.getStateManager(pm, null,
            _oid, true);
        // Saved so the state manager's real version can be put back afterward.
        Object origVersion = sm.getVersion();
        try {
            // The store manager detaches whatever version the state manager holds, so the
            // requested one is installed first.
            sm.setVersion(_version);
            _detach = pm.getStoreManager(false).detachVersion(sm);
        } finally {
            // Runs even when detaching throws, so the state manager is never left holding the
            // requested version.
            sm.setVersion(origVersion);
        }
    }

    /**
     * Must read in the same order that write wrote: oid, then version.
     */
    protected void read(ObjectInput in) throws Exception {
        _oid = in.readObject();
        _version = in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception {
        out.writeObject(_oid);
        out.writeObject(_version);
    }

    /**
     * The caller side reads back only the detached version.
     */
    protected void readResponse(ObjectInput in) throws Exception {
        _detach = in.readObject();
    }

    protected void writeResponse(ObjectOutput out) throws Exception {
        out.writeObject(_detach);
    }
}
