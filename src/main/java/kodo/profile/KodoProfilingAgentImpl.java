package kodo.profile;

import com.belridex.profile.ProfilingAgentImpl;

import java.util.HashMap;
import java.util.Map;

import kodo.meta.ClassMetaData;

/**
 * Profiling agent that records events in memory and keeps the metadata
 * of the classes registered with it.
 */
public class KodoProfilingAgentImpl
    extends ProfilingAgentImpl
    implements KodoProfilingAgent {

    /**
     * Keyed by class name, holding the wrapper made when the class was first registered.
     */
    private final Map _metas = new HashMap ();

    public synchronized ProfilingClassMetaData getMetaData
        (String className) {
        return (ProfilingClassMetaData) _metas.get (className);
    }

    public synchronized ProfilingClassMetaData registerMetaData
        (ClassMetaData meta) {
        String name = meta.getDescribedType ().getName ();
        ProfilingClassMetaData pmeta = getMetaData (name);
        // Registering the same class name again returns the first wrapper and ignores the newer
        // metadata.
        if (pmeta == null) {
            pmeta = new ProfilingClassMetaData (meta);
            _metas.put (name, pmeta);
        }
        return pmeta;
    }
}
