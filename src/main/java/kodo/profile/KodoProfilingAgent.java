package kodo.profile;

import com.belridex.profile.ProfilingAgent;

import kodo.meta.ClassMetaData;

/**
 ** KodoProfilingAgent extends the basic profiling agent to add
 ** support for the ClassMetaData.
 **/
public interface KodoProfilingAgent extends ProfilingAgent {

    /**
     ** Gets the metadata for the particular class name (fully
     ** qualified).
     **/
    public ProfilingClassMetaData getMetaData (String className);

    /**
     ** Registers the metadata with the ProfilingAgent, if none has
     ** yet been.  Returns the ProfilingClassMetaData for this
     ** ClassMetaData.
     **/
    public ProfilingClassMetaData registerMetaData (ClassMetaData meta);
}
