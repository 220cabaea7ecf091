/*
 * Gets the next sequence number for a persistent class remotely: write sends the class, read
 * restores it on the receiver, execute draws the value there, and writeResponse sends it back for
 * readResponse to store.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import kodo.runtime.KodoHelper;
import kodo.runtime.KodoPersistenceManagerSPI;

class GetNextSequenceCommand
    extends PersistenceManagerCommand
{
    private Class _class = null;
    private long _num = 0;

    /**
     * Leaves the class null so that read can fill it in.
     */
    GetNextSequenceCommand(JDOCommandIO commandIO)
    {
        super(commandIO, (byte) 18);
    }

    public GetNextSequenceCommand(JDOCommandIO commandIO, Class cls)
    {
        this(commandIO);
        _class = cls;
    }

    /**
     * Returns 0 until execute or readResponse sets it.
     */
    public long getNumber()
    {
        return _num;
    }

    public void execute(KodoPersistenceManagerSPI pm)
    {
        _num = KodoHelper.getSequenceGenerator(pm, _class).next();
    }

    protected void read(ObjectInput in)
        throws Exception
    {
        _class = (Class)in.readObject();
    }

    protected void write(ObjectOutput out)
        throws Exception
    {
        out.writeObject(_class);
    }

    protected void readResponse(ObjectInput in)
        throws Exception
    {
        _num = in.readLong();
    }

    protected void writeResponse(ObjectOutput out)
        throws Exception
    {
        out.writeLong(_num);
    }
}
