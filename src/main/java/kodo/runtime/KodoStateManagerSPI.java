package kodo.runtime;

import java.util.BitSet;

/**
 * State manager operations for stores and the runtime.
 */
public interface KodoStateManagerSPI
    extends KodoStateManager {

    /**
     * Called by the store while initializing a loaded instance: create the
     * instance of the given class in the given state.
     */
    public void initialize (Class cls, JDOState state);

    /**
     * Load the fields of the fetch configuration that are not yet loaded.
     *
     * @param loadMode 0 to load the fetch configuration's fields, 1 to load
     * all fields
     * @param exclude fields not to load, or null
     * @param sdata store data passed to the store
     * @param forWrite whether loading for a write
     */
    public void load (FetchConfiguration fetch, int loadMode, BitSet exclude,
        Object sdata, boolean forWrite);
}
