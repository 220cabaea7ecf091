package kodo.runtime;

import java.util.BitSet;

/**
 * The field data of one instance held apart from it, as the data cache and
 * the remote persistence manager keep it.
 */
public interface PCData {

    public Object getObjectId ();

    public Class getType ();

    /**
     * The stored value of a field.
     */
    public Object getData (int index);

    /**
     * Replace or drop the stored value of the field at the given index.
     */
    public void setData (int index, Object val);

    public void clearData (int index);

    /**
     * Store-specific data for the whole instance and, by index, for each field, as on
     * KodoStateManager.
     */
    public Object getImplData ();

    public void setImplData (Object val);

    public Object getImplData (int index);

    public void setImplData (int index, Object val);

    /**
     * Intermediate value of a field, as on KodoStateManager.
     */
    public Object getIntermediate (int index);

    public void setIntermediate (int index, Object val);

    /**
     * Loaded flag of the field at the given index.
     */
    public boolean isLoaded (int index);

    public void setLoaded (int index, boolean loaded);

    /**
     * Version of the stored data.
     */
    public Object getVersion ();

    public void setVersion (Object version);

    /**
     * Load all stored fields into the state manager.
     */
    public void load (KodoStateManager sm, FetchConfiguration fetch,
        Object context);

    /**
     * Load the given stored fields into the state manager.
     */
    public void load (KodoStateManager sm, BitSet fields,
        FetchConfiguration fetch, Object context);

    /**
     * Store the loaded fields of the state manager.
     */
    public void store (KodoStateManager sm);

    /**
     * Store the given fields of the state manager.
     */
    public void store (KodoStateManager sm, BitSet fields);
}
