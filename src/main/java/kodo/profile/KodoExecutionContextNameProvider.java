/*
 * Extends the default name provider by registering the "kodo." prefix as a removal candidate, so
 * Kodo's own calls are dropped from recorded stack traces. It also has static helpers that write a
 * persistence manager's profiling agent to a file. The String overload wraps the name in a File
 * and hands off to the File overload, which exports the agent together with the JDO version string
 * and the manager's configuration.
 */
package kodo.profile;

import com.belridex.profile.ExecutionContextNameProviderImpl;
import com.belridex.profile.ProfilingAgentImpl;
import com.belridex.profile.ProfilingExportException;
import com.belridex.profile.ProfilingIO;

import java.io.File;

import javax.jdo.PersistenceManager;

import kodo.conf.JDOVersion;
import kodo.runtime.KodoPersistenceManager;

/**
 * Adds the following to the default name provider:
 * <UL>
 *  <LI>Removes kodo.* calls in a standard JDO stack trace.
 * </UL>
 *
 */
public class KodoExecutionContextNameProvider extends ExecutionContextNameProviderImpl {

    public static final String CREATION_PERSISTENCE_MANAGER_OPEN = "CREATION_PERSISTENCE_MANAGER_OPEN";
    public static final String CREATION_TRANSACTION_BEGIN = "CREATION_TRANSACTION_BEGIN";

    public KodoExecutionContextNameProvider ()  {
        addRemovalCandidate ("kodo.");
    }

    public static void exportAgent (PersistenceManager pm, String filename) 
        throws ProfilingExportException {
        File file = new File (filename);
        exportAgent (pm, file);
    }

    public static void exportAgent (PersistenceManager pm, File file) 
        throws ProfilingExportException {        
        // The manager must be a KodoPersistenceManager whose agent is a ProfilingAgentImpl;
        // otherwise these casts throw ClassCastException.
        ProfilingAgentImpl agent =
            (ProfilingAgentImpl)((KodoPersistenceManager)pm).getProfilingAgent();
        ProfilingIO.exportAgent
            (new JDOVersion ().toString (), 
            ((KodoPersistenceManager)pm).getConfiguration(),
            agent, file);
    }
}
