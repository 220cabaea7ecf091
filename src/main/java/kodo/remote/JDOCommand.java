package kodo.remote;

import com.belridex.remote.Command;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.ObjectNotFoundException;

/**
 * Superclass for all JDO commands.
 *
 */
abstract class JDOCommand
    extends Command
{
    private final byte _code;
    /**
     * Transient, so the IO helper is not serialized with the command.
     */
    protected transient JDOCommandIO _commandIO;

    /**
     * Constructs a Command with the specified code.
     *
     * @param code the code for the command; command codes are application
     * specific (i.e., not defined in this class)
     */
    public JDOCommand(JDOCommandIO commandIO, byte code)
    {
        _code = code;
        _commandIO = commandIO;
    }

    /**
     * Returns the code for this command.
     *
     * @return the code for this command
     */
    public byte getCode()
    {
        return _code;
    }

    /**
     * Returns the command IO.
     *
     * @return the command IO
     */
    public JDOCommandIO getCommandIO()
    {
        return _commandIO;
    }

    /**
     * Callback to execute this command using a JDOContextFactory.
     *
     * @param context the context to execute this command in (<code>Should always
     * be a JDOContextFactory object</code>).
     * @see com.belridex.remote.Command#execute
     */
    public void execute(Object context)
        throws Exception
    {
        // Throws ClassCastException if the context is not a JDOContextFactory.
        execute((JDOContextFactory)context);
    }

    /**
     * Callback to execute this command using a JDOContextFactory.
     *
     * @param factory the factory to execute this command in
     * @exception Exception an occurring during execution
     * @see com.belridex.remote.Command#execute
     */
    protected abstract void execute(JDOContextFactory factory)
        throws Exception;

    protected static ClassMetaData getMetaData(KodoPersistenceManager pm,
        Class cls)
    {
        JDOMetaDataRepository repos =
            pm.getConfiguration().getMetaDataRepository();

        return repos.getMetaData(cls, pm.getClassLoader(), true);
    }

    /**
     * Looks up the state manager for the given instance, loading the
     * instance by oid if none is given. Returns null when the object
     * is missing, unless it must exist.
     */
    protected static KodoStateManager getStateManager(KodoPersistenceManagerSPI pm,
        Object pc, Object oid, boolean mustExist)
    {
        // A given instance takes precedence; the oid is only used to load one when pc is null.
        if (pc == null)
        {
            try
            {
                // Passing false means no datastore check is requested for the instance.
                pc = ((PersistenceManager)pm).getObjectById(oid, false);
            } catch (JDOObjectNotFoundException jonfe)
            {
                // With mustExist the original JDO exception propagates; otherwise a missing object
                // yields null.
                if(mustExist)
                    throw jonfe;
                else
                    return null;
            }
        }

        KodoStateManager sm = pm.getStateManager(pc);
        // If pc was supplied, oid may be null here and the exception then carries that null.
        if(sm == null && mustExist)
            throw new ObjectNotFoundException(oid);
        else
            return sm;
    }
}
