/*
 * Carries an object id to the side that runs the command and brings back the persistence-capable
 * class found for it. The sender's write serialises the id, the receiver's read restores it,
 * execute looks up the class through the store manager, and writeResponse and readResponse return
 * that class into _class for getPCClass.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Command for looking up the persistence-capable class of an object id.
 *
  */
class PCClassCommand
    extends PersistenceManagerCommand {

    private Object _oid = null;
    private Class _class = null;

    /**
     * Leaves _oid null until read fills it from the stream.
     */
    PCClassCommand(JDOCommandIO commandIO) {
        super(commandIO, (byte) 13);
    }

    public PCClassCommand(JDOCommandIO commandIO, Object oid) {
        this(commandIO);
        _oid = oid;
    }

    public Object getObjectId() {
        return _oid;
    }

    public Class getPCClass() {
        return _class;
    }

    /**
     * Overwrites _class with the store manager's answer; writeResponse then sends this value.
     */
    public void execute(KodoPersistenceManagerSPI pm) {
        _class = pm.getStoreManager(false).
                getPersistenceCapableClass(_oid);
    }

    protected void read(ObjectInput in)
        throws Exception {
        _oid = in.readObject();
    }

    protected void write(ObjectOutput out)
        throws Exception {
        out.writeObject(_oid);
    }

    protected void readResponse(ObjectInput in)
        throws Exception {
        // The response must hold a Class or null; anything else fails the cast with
        // ClassCastException.
        _class = (Class) in.readObject();
    }

    protected void writeResponse(ObjectOutput out)
        throws Exception {
        out.writeObject(_class);
    }
}
